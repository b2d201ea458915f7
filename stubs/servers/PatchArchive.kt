// Stand-in for an official patch file, which we don't have: the zip the catalog's "patches" entry
// (stubs/data/game-files.json) points at, one made-up file stored in it, the same bytes every time,
// so the catalog can give its size and sha256.
package site.alrevo.stubs

import java.io.File
import java.time.LocalDateTime
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object PatchArchive {
    fun make(zip: File): File {
        zip.parentFile?.mkdirs()
        val bytes = ByteArray(4096) { (it * 7).toByte() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("update/x64/dlcpacks/extra/dlc.rpf").apply {
                method = ZipEntry.STORED
                size = bytes.size.toLong()
                crc = CRC32().apply { update(bytes) }.value
                timeLocal = LocalDateTime.of(2020, 1, 1, 0, 0)
            })
            out.write(bytes)
            out.closeEntry()
        }
        return zip
    }
}
