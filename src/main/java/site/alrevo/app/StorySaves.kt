package site.alrevo.app

import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import java.io.File
import java.io.FileInputStream
import java.text.DateFormat
import java.util.Date

/** GTA V Story Mode saves: `userdata/Documents/Rockstar Games/GTA V/Default/SGTA5XXXX`, files only. */
object StorySaves {

    /** `SGTA5` + 4-digit slot. Slots 0…14 are manual, slot 15 is the autosave. */
    private val namePattern = Regex("^SGTA5\\d{4}$")

    data class Save(
        val file: File,
        /** 0…14; 15 = autosave. */
        val slot: Int,
        /** Title read from the save header, if it holds readable text. */
        val title: String?,
        val bytes: Long,
        val saved: Long
    ) {
        val isAutosave: Boolean get() = slot == 15
        val slotName: String
            get() = if (isAutosave) tr("Autosave") else tr("Slot {arg0}", slot + 1)
        /** Title when named, otherwise the slot. */
        val name: String get() = title ?: slotName
        val details: String
            get() = listOf(
                slotName,
                Formatter.formatShortFileSize(GameSettings.context, bytes),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(saved))
            ).joinToString(" · ")
    }

    fun all(): List<Save> =
        (folder.listFiles() ?: emptyArray())
            .filter { it.isFile && namePattern.matches(it.name) }
            .map { file ->
                // Header-only read: the title lies within the first 1 KB.
                val data = runCatching { FileInputStream(file).use { it.readNBytes(1024) } }.getOrNull()
                Save(
                    file = file,
                    slot = file.name.takeLast(4).toInt(),
                    title = data?.let(::title),
                    bytes = file.length(),
                    saved = file.lastModified()
                )
            }
            .sortedBy { it.slot }

    fun delete(save: Save): Boolean {
        // Containment: only ever delete a real save file in our folder (never follow a symlink out).
        if (save.file.parentFile?.canonicalPath != folder.canonicalPath) return false
        if (!namePattern.matches(save.file.name)) return false
        return save.file.delete()
    }

    /** Copies for sharing, in a freshly cleared cache directory. */
    fun exportCopies(saves: List<Save>): List<File> {
        val dir = File(Paths.cache, "Exported saves").apply {
            // Clears earlier exports so only the saves passed in this time are shared.
            deleteRecursively()
            mkdirs()
        }
        return saves.map { save -> File(dir, save.file.name).also { save.file.copyTo(it, overwrite = true) } }
    }

    sealed class Outcome {
        data class Imported(val title: String, val slot: Int) : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * Validates the picked file's header and copies it into a free slot. The preferred slot is derived
     * from the file name (`…SGTA50002` → slot 3), falling back to the first free one; manual slots
     * only — slot 15 belongs to the autosave. Copies via a `.tmp` rename so the game never reads a
     * half-written slot.
     */
    fun importSave(uri: Uri): Outcome {
        val context = GameSettings.context
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }.orEmpty()
        // Reads one byte past the 8 MB limit so an oversize file is caught. Accepted sizes run
        // from 65,536 to 8,388,608 bytes inclusive.
        val data = runCatching { resolver.openInputStream(uri)?.use { it.readNBytes(8 * 1024 * 1024 + 1) } }
            .getOrNull()
            ?.takeIf { it.size in 64 * 1024 until 8 * 1024 * 1024 + 1 }
            ?: return Outcome.Failed(tr("That isn't a GTA V Story save. Story saves are files named like SGTA50000, about 0.5 MB."))
        val title = title(data)
            ?: return Outcome.Failed(tr("That isn't a GTA V Story save. Story saves are files named like SGTA50000, about 0.5 MB."))

        folder.mkdirs()
        val order = mutableListOf<Int>()
        // A file named like a save prefers the manual slot given by its last two digits
        // (…00002 → slot 3, 1-based).
        if (namePattern.matches(name)) name.takeLast(2).toIntOrNull()?.let { if (it < 15) order += it }
        // The remaining manual slots follow in ascending order, without repeating the preferred
        // one.
        order += (0..14).filter { it !in order }
        // Index 2 maps to file SGTA50002 and is reported to the user as slot 3. The first index in
        // order whose file is absent wins.
        val slot = order.firstOrNull { !File(folder, "SGTA500%02d".format(it)).exists() }
            ?: return Outcome.Failed(tr("All 15 save slots are in use. Delete a save in the game (Pause › Game › Load Game) or in Files, then try again."))
        return try {
            val target = File(folder, "SGTA500%02d".format(slot))
            // Staged in the same folder, so the rename stays within one directory.
            val staging = File(folder, target.name + ".tmp")
            staging.writeBytes(data)
            staging.renameTo(target)
            Outcome.Imported(title, slot + 1)
        } catch (t: Throwable) {
            Outcome.Failed(tr("The save couldn't be copied: {arg0}", t.message ?: ""))
        }
    }

    /** Save header: 4 bytes `\0\0\0\1`, then a UTF-16LE title ending at `\0\0`. */
    fun title(data: ByteArray): String? {
        // Needs more than 64 bytes and the exact 00 00 00 01 marker; anything else has no title.
        if (data.size <= 64 || data[0] != 0.toByte() || data[1] != 0.toByte() || data[2] != 0.toByte() || data[3] != 1.toByte()) return null
        val out = StringBuilder()
        var i = 4
        // Scans at most 512 bytes after the marker, i.e. 256 characters. The i + 1 bound stops
        // before a lone trailing byte.
        while (i + 1 < minOf(data.size, 4 + 512)) {
            // Low byte comes first, so bytes 0x41 0x00 give 'A'.
            val c = (data[i].toInt() and 0xff) or ((data[i + 1].toInt() and 0xff) shl 8)
            if (c == 0) break
            out.append(c.toChar())
            i += 2
        }
        // Require plausible text so an unreadable header yields no garbage "title".
        return out.toString().trim().takeIf { it.length >= 3 && '\uFFFD' !in it }
    }

    val folder: File
        get() = File(Paths.documents, "userdata/Documents/Rockstar Games/GTA V/Default")
}
