/*
 * Defines the two game modes, each with a stored integer code, a translated title and a translated
 * one-line description shown to the player.
 */
package site.alrevo.app

enum class GameMode(val raw: Int) {
    STORY(1),
    SANDBOX(2);

    val title: String get() = tr(if (this == STORY) "Story mode" else "Sandbox")

    val detail: String
        get() =
            if (this == STORY) {
                tr("The campaign with missions. Continues your latest save, or starts from the Prologue.")
            } else {
                tr("Free roam anywhere on the map with every weapon. No missions.")
            }
}
