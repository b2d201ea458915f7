// Stand-in for the game's archive, which we don't have: a zip made from a manifest.json (the game's
// file list), each listed file at its listed size with made-up content, under a top folder "data/"
// next to the list itself (data/manifest.json), as the install expects of the real archive. The
// same files, unpacked, are the other players' copy of the game (copy()), which the engine
// stand-in's torrent swarm and GameFileServer hand out.
package site.alrevo.stubs

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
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
     * parts instead (zip.001, zip.002, ... or the names [partName] gives) and deletes [zip].
     * [padding] zero bytes in one more entry make the archive as big as a real one, as a hole
     * that takes no room on the disk.
     */
    fun make(manifest: File, zip: File, parts: Int = 1, padding: Long = 0, partName: (Int) -> String = { ".%03d".format(it) }): List<File> {
        zip.parentFile?.mkdirs()
        val entries = entries(manifest)
        val zeros = ByteArray(1 shl 20)
        ZipOutputStream(Sparse(zip)).use { out ->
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
            if (padding > 0) {
                val crc = CRC32()
                var left = padding
                while (left > 0) { crc.update(zeros, 0, minOf(left, zeros.size.toLong()).toInt()); left -= zeros.size }
                out.putNextEntry(ZipEntry("padding.bin").apply { method = ZipEntry.STORED; size = padding; this.crc = crc.value; time = 315532800000L })
                left = padding
                while (left > 0) { out.write(zeros, 0, minOf(left, zeros.size.toLong()).toInt()); left -= zeros.size }
                out.closeEntry()
            }
        }
        if (parts <= 1) return listOf(zip)
        val part = (zip.length() + parts - 1) / parts
        return RandomAccessFile(zip, "r").use { whole ->
            (0 until parts).map { i ->
                File(zip.path + partName(i + 1)).also { f ->
                    Sparse(f).use { out ->
                        var left = minOf(part, whole.length() - i * part)
                        whole.seek(i * part)
                        while (left > 0) { val n = whole.read(zeros, 0, minOf(left, zeros.size.toLong()).toInt()); out.write(zeros, 0, n); left -= n }
                    }
                }
            }
        }.also { zip.delete() }
    }

    /** Writes runs of zeros as holes. */
    private class Sparse(file: File) : OutputStream() {
        private val f = RandomAccessFile(file, "rw").apply { setLength(0) }
        override fun write(b: Int) = f.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if ((off until off + len).all { b[it] == 0.toByte() }) f.seek(f.filePointer + len) else f.write(b, off, len)
        }
        override fun close() { f.setLength(f.filePointer); f.close() }
    }
}
