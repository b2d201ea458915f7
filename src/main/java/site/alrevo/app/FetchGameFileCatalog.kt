/*
 * Top-level shortcut that returns the result of GameFileCatalog.fetch().
 */
package site.alrevo.app

fun fetchGameFileCatalog(): GameFileCatalog = GameFileCatalog.fetch()
