// Stand-in for the game's archive, which we don't have: a zip made from a manifest.json (the game's
// file list), each listed file at its listed size with made-up content, under a top folder "data/"
// next to the list itself (data/manifest.json), as the install expects of the real archive. The
// same files, unpacked, are the other players' copy of the game (copy()), which the engine
// stand-in's torrent swarm and GameFileServer hand out.
package site.alrevo.stubs

import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object GameArchive {
    /** The [path, size] pairs of a manifest.json. */
    fun files(manifest: File): List<Pair<String, Long>> =
        Regex("\\[\\s*\"([^\"]+)\"\\s*,\\s*(\\d+)\\s*]").findAll(manifest.readText()).map { it.groupValues[1] to it.groupValues[2].toLong() }.toList()

    /** Each listed file's made-up content, and the list itself, by their paths under data/. */
    private fun entries(manifest: File): List<Pair<String, ByteArray>> =
        files(manifest).map { (path, size) -> path to ByteArray(size.toInt()) { (path.hashCode() + it).toByte() } } +
            ("manifest.json" to manifest.readBytes())

    /** Writes the game's files, as the archive holds them, into [folder]/data and returns [folder]. */
    fun copy(manifest: File, folder: File): File {
        for ((path, bytes) in entries(manifest)) File(folder, "data/$path").apply { parentFile.mkdirs() }.writeBytes(bytes)
        return folder
    }

    /**
     * Writes [zip], the same bytes every time, and returns it; with [parts] > 1 returns its split
     * parts instead (zip.001, zip.002, ...) and deletes [zip].
     */
    fun make(manifest: File, zip: File, parts: Int = 1): List<File> {
        zip.parentFile?.mkdirs()
        val entries = entries(manifest)
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((path, bytes) in entries) {
                // Stored, so the sizes and CRC stand in each entry's header.
                out.putNextEntry(ZipEntry("data/$path").apply {
                    method = ZipEntry.STORED
                    size = bytes.size.toLong()
                    crc = CRC32().apply { update(bytes) }.value
                    time = 315532800000L
                })
                out.write(bytes)
                out.closeEntry()
            }
        }
        if (parts <= 1) return listOf(zip)
        val bytes = zip.readBytes().also { zip.delete() }
        val part = (bytes.size + parts - 1) / parts
        return (0 until parts).map { i ->
            File(zip.path + ".%03d".format(i + 1)).apply { writeBytes(bytes.copyOfRange(i * part, minOf(bytes.size, (i + 1) * part))) }
        }
    }
}
