/*
 * Presents an ordered list of part files as one stream for ByteSource. The constructor finds the
 * part containing the absolute start offset and seeks within it. fill() reads into the shared
 * buffer, advancing position, and opens the next part when one runs out. total is the sum of all
 * part lengths.
 */
package site.alrevo.app

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

// Reads an archive split across several files as one continuous stream.
internal class LocalSource(val parts: List<File>, start: Long, buffer: ByteBuffer) : ByteSource(buffer) {
    private var part = 0
    private var file: RandomAccessFile? = null

    init {
        total = parts.sumOf(File::length)
        var offset = start
        // Stops at the last part, so an offset past the end seeks there. Example: parts of 100 and
        // 50 bytes with start 120 give part 1, offset 20.
        while (part < parts.lastIndex && offset >= parts[part].length()) {
            offset -= parts[part].length()
            part++
        }
        file = RandomAccessFile(parts[part], "r").apply { seek(offset) }
        position = start
    }

    override fun close() {
        runCatching { file?.close() }
    }

    override fun fill(): Int {
        if (cancelled) return -1
        while (true) {
            // A null file means every part was consumed.
            val current = file ?: return 0
            buffer.clear()
            val count = runCatching { current.channel.read(buffer) }.getOrElse { error ->
                failure = InstallError("sourceUnreadable", tr("The archive could not be read."), error.message)
                return -1
            }
            if (count > 0) {
                position += count
                return count
            }
            // A read of 0 or -1 moves on to the next part, so empty parts are skipped.
            current.close()
            part++
            file = if (part < parts.size) RandomAccessFile(parts[part], "r") else null
        }
    }
}
