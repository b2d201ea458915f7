/*
 * Checks that Unpacker.run writes a two-entry zip to disk and returns 0, and returns nonzero for
 * the same zip cut in half. The helper unpack feeds the archive through a Source that refills one
 * shared direct buffer, and a Sink that picks each entry's destination and records its header
 * offset in starts.
 */
package site.alrevo.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric too: the JVM binds libfivestar to one class loader, and the other tests load it in
// Robolectric's.
@RunWith(RobolectricTestRunner::class)
class UnpackerTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun unpacksAZipStreamAndStopsOnACutOne() {
        Engine.load()
        // At 300,000 bytes, this entry spans many 4096-byte fills.
        val big = ByteArray(300_000) { (it * 7 % 251).toByte() }
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("game/a.txt")); z.write("hello".toByteArray())
                z.putNextEntry(ZipEntry("game/sub/b.bin")); z.write(big)
            }
        }.toByteArray()
        val starts = mutableListOf<Long>()

        assertEquals(0, unpack(zip, "whole", starts))
        assertEquals("hello", File(folder.root, "whole/game/a.txt").readText())
        assertArrayEquals(big, File(folder.root, "whole/game/sub/b.bin").readBytes())
        // The first entry's header begins at offset 0 of the archive.
        assertEquals(0L, starts[0])
        // starts is shared, so the cut run only appends to it. Half the bytes ends mid-archive, so
        // run must report failure.
        assertNotEquals(0, unpack(zip.copyOf(zip.size / 2), "cut", starts))
    }

    /** Streams [archive] through a 4 KiB direct buffer into the folder [into]. */
    private fun unpack(archive: ByteArray, into: String, starts: MutableList<Long>): Int {
        val buffer = ByteBuffer.allocateDirect(4096)
        var at = 0
        val source = object : Unpacker.Source {
            override fun fill(): Int {
                // Takes at most one buffer's worth from where the last fill stopped. Once at
                // reaches the end, this and the return are 0.
                val n = minOf(buffer.capacity(), archive.size - at)
                buffer.clear(); buffer.put(archive, at, n); at += n
                return n
            }
        }
        val sink = object : Unpacker.Sink {
            override fun wrote(bytes: Long) = true
            override fun entry(path: String, size: Long, kind: Int, encrypted: Boolean, headerStart: Long, format: String?): String? {
                starts.add(headerStart)
                // Only kind 0 gets a path under the target folder; any other kind gets null.
                return if (kind == 0) File(folder.root, "$into/$path").path else null
            }
            override fun done(path: String?, written: Long) = true
            override fun error(message: String, code: Int) {}
        }
        return Unpacker.run(source, sink, buffer)
    }
}
