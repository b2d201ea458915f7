package site.alrevo.app

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

internal fun SelfRadioStore.add(uris: List<Uri>): Int {
    val cr = GameSettings.context.contentResolver
    // Only the last path segment of the display name is kept, and empty, "." or ".." names are
    // skipped, so each copy lands directly in selfRadio.
    Paths.selfRadio.mkdirs()
    var added = 0
    for (uri in uris) {
        val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?.let { File(it).name }
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: continue
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        // Dodge collisions instead of overwriting a track someone already imported.
        var target = File(Paths.selfRadio, name)
        // If "song.mp3" is taken, "song 2.mp3" is tried next, then "song 3.mp3", until a free name
        // turns up.
        var n = 2
        while (target.exists()) {
            target = File(Paths.selfRadio, if (ext.isEmpty()) "$base $n" else "$base $n.$ext")
            n++
        }
        // A thrown error or a null stream both count as a failed import.
        val ok = runCatching {
            cr.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
                ?: return@runCatching false
            true
        }.getOrDefault(false)
        // A failed copy deletes whatever part of the target was written.
        if (ok) added++ else target.delete()
    }
    return added
}

fun ModStore.packedInModsFolder(installed: List<ModStore.Installed>): List<File> {
    // Finds archives in the mods folder, up to five levels deep, that no installed mod
    // accounts for. Returns at most 50, sorted by name.
    val formats = setOf("zip", "rar", "7z", "oiv")
    val skip = installed.map { it.name.lowercase() }.toSet()
    // The trailing "/" stops a mod rooted at "/mods/a" from claiming files under "/mods/ab".
    val managed = installed.map { it.folder.canonicalPath + "/" }
    // The 50 cap applies in walk order, before the sort.
    return Paths.mods.walkTopDown().maxDepth(5)
        .filter {
            it.isFile && !it.name.startsWith(".") && it.extension.lowercase() in formats &&
                it.name.lowercase() !in skip &&
                // Anything already inside a mod's own folder is managed by that install, not here.
                managed.none { root -> it.canonicalPath.startsWith(root) }
        }
        .take(50).sortedBy { it.name.lowercase() }.toList()
}

/**
 * Any exception from ModInstaller becomes false instead of propagating.
 */
fun ModStore.remove(mod: ModStore.Installed): Boolean = runCatching { ModInstaller.remove(mod) }.isSuccess
fun ModStore.setEnabled(mod: ModStore.Installed, on: Boolean) = runCatching { ModInstaller.setEnabled(mod, on) }.isSuccess
