package site.alrevo.app

import java.io.File
import java.io.RandomAccessFile

/** Works out which installed mods stand behind a stop, so each one
 *  can be offered to switch off. */
object ModFiles {

    /** The mods whose files stand behind the stop's file name. */
    fun mods(cause: StopCause): List<ModStore.Installed> {
        // Only enabled mods are candidates; with none enabled, every cause gives an empty list.
        val on = ModStore.installed().filter(ModStore.Installed::enabled)
        if (on.isEmpty()) return emptyList()
        // Unpacking names the pack; the mod whose files that pack
        // came from is the one to switch off.
        if (cause.pack.isNotEmpty()) {
            // A pack match wins outright and returns just the first holder; the kind rules below
            // apply only when no enabled mod holds the pack.
            on.firstOrNull { holdsPack(it, cause.pack) }
                ?.let { return listOf(it) }
        }
        return when (cause.kind) {
            // The file names the incomplete pack.
            StopCause.Kind.PACK_INCOMPLETE -> on.filter { holdsPack(it, cause.file) }
            StopCause.Kind.CAR_LAYOUT -> on.filter { holds(it, prefix = "vehiclelayouts") }
            // These name their own file.
            StopCause.Kind.DAMAGED_FILE,
            StopCause.Kind.OTHER_VERSION,
            StopCause.Kind.MOD_FILE,
            ->
                if (cause.file.isEmpty()) emptyList() else on.filter { holds(it, name = cause.file) }
            // The rest name no file to look for.
            else -> emptyList()
        }
    }

    private fun holds(
        mod: ModStore.Installed,
        name: String = "",
        prefix: String = "",
    ): Boolean {
        /** Matches the exact name, or the prefix when no name is given. */
        fun fits(file: String): Boolean =
            if (name.isEmpty()) file.lowercase().startsWith(prefix.lowercase())
            else file.equals(name, ignoreCase = true)

        // Most layouts are loose files in the folder.
        val archives = ArrayList<File>()
        // walkTopDown starts with the mod folder itself, so its own name is tested too. The first
        // fitting loose name returns before any archive is opened.
        mod.folder.walkTopDown().forEach { file ->
            if (fits(file.name)) return true
            if (file.isFile && file.extension.equals("rpf", ignoreCase = true))
                archives.add(file)
        }
        // Otherwise look at the names inside the first 40 archives,
        // nested archives included.
        return archives.take(40).any { archive ->
            runCatching {
                // A failure opening or reading one archive counts as no match for that archive
                // only, and the rest are still tried.
                RandomAccessFile(archive, "r").use { file ->
                    rpfNames(file, 0, 0).any { fits(it) }
                }
            }.getOrDefault(false)
        }
    }

    /** A mod ships a changed pack as a full dlc.rpf in a folder with
     *  the pack's name. */
    private fun holdsPack(mod: ModStore.Installed, pack: String): Boolean =
        mod.folder.walkTopDown().any {
            it.name.equals("dlc.rpf", ignoreCase = true) &&
                it.parentFile?.name.equals(pack, ignoreCase = true)
        }

    // Archive reading for file names; only unencrypted directories are read.

    private fun read(file: RandomAccessFile, at: Long, size: Int): ByteArray? = runCatching {
        ByteArray(size).also {
            file.seek(at)
            file.readFully(it)
        }
    }.getOrNull()

    /**
     * Little-endian: bytes 37 46 50 52 read as 0x52504637.
     */
    private fun u32(bytes: ByteArray, at: Int): Int =
        (bytes[at].toInt() and 0xff) or
            ((bytes[at + 1].toInt() and 0xff) shl 8) or
            ((bytes[at + 2].toInt() and 0xff) shl 16) or
            ((bytes[at + 3].toInt() and 0xff) shl 24)

    /** Every file name in an archive, nested ones included. An
     *  unreadable archive contributes nothing. */
    fun rpfNames(file: RandomAccessFile, start: Long, depth: Int): List<String> {
        val header = read(file, start, 16) ?: return emptyList()
        if (u32(header, 0) != 0x52504637) return emptyList() // "RPF7"
        val entries = u32(header, 4)
        val namesLength = u32(header, 8)
        val encryption = u32(header, 12)
        // Only plain directories with sane sizes are read.
        if ((encryption != 0 && encryption != 0x4e45504f) || entries <= 0 ||
            entries >= 200_000 || namesLength < 0 || namesLength >= 1 shl 24
        ) return emptyList()
        // The directory is 16 bytes per entry, then the name table. The size checks cap it below
        // 200_000 * 16 + 16 MiB, so the Int cannot overflow. For example, 10 entries and 300 name
        // bytes read 460 bytes from start + 16.
        val directory = read(file, start + 16, entries * 16 + namesLength) ?: return emptyList()
        val names = ArrayList<String>()
        val nested = ArrayList<Long>()
        for (entry in 0 until entries) {
            val slot = entry * 16
            val flags0 = u32(directory, slot)
            val flags1 = u32(directory, slot + 4)
            val nameOffset =
                if (flags1 != 0x7fffff00) flags0 and 0xffff else flags0
            // Name offsets count from the start of the name table, after all entry slots. For
            // example, 10 entries and offset 20 give index 180.
            val nameStart = entries * 16 + nameOffset
            if (nameStart < 0 || nameStart >= directory.size) continue
            var nameEnd = nameStart
            // A name with no terminating zero runs to the end of the directory.
            while (nameEnd < directory.size && directory[nameEnd] != 0.toByte()) nameEnd++
            val name = String(directory, nameStart, nameEnd - nameStart)
            names.add(name)
            // Entries with bit 31 set are not followed.
            if (flags1 != 0x7fffff00 && flags1 and (1 shl 31) == 0 &&
                name.lowercase().endsWith(".rpf")
            ) nested.add((((flags1 ushr 8) and 0x7fffff).toLong()) * 512)
        }
        // The outer archive is depth 0, so nested archives are read at depths 1 and 2 only.
        if (depth < 2) {
            // Nested archives are read two levels deep, at most 32 per archive.
            nested.take(32).forEach { names.addAll(rpfNames(file, start + it, depth + 1)) }
        }
        return names
    }
}
