/*
 * Lists the player's audio files under the self-radio folder and its subfolders; songCount rescans
 * the folder on each call.
 */
package site.alrevo.app

import java.io.File

internal object SelfRadioStore {
    val extensions =
        setOf(
            "mp3", "m4a", "aac", "mp4", "wav", "aif", "aiff", "aifc", "caf",
            "flac", "ogg", "opus",
        )

    const val minimumSongs = 3

    /**
     * Skips dot-files; extension match and name sort ignore case, so SONG.MP3 counts.
     */
    fun files(): List<File> =
        Paths.selfRadio.walkTopDown()
            .filter { it.isFile && !it.name.startsWith(".") }
            .filter { it.extension.lowercase() in extensions }
            .sortedBy { it.name.lowercase() }
            .toList()

    fun songCount(): Int = files().size
}
