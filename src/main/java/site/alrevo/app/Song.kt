/*
 * Bundles a file with its title, artist and length in seconds.
 */
package site.alrevo.app

import java.io.File

data class Song(
    val file: File,
    val title: String,
    val artist: String,
    val seconds: Double,
)
