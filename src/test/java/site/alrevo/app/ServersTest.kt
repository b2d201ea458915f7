package site.alrevo.app

import org.junit.Assert.assertEquals
import org.junit.Test
import site.alrevo.stubs.FileHost
import site.alrevo.stubs.Servers
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** The plumbing check: the app's https URLs reach the stand-in servers, which the JVM trusts. */
class ServersTest {
    @Test
    fun catalogAndRanges() {
        Servers.start()
        val catalog = URL("https://catalog.example/game-files.json").openConnection() as HttpsURLConnection
        assertEquals(200, catalog.responseCode)
        assertEquals(java.io.File("stubs/data/game-files.json").readText(), catalog.inputStream.reader().readText())
        val file = FileHost.files.getValue("game.zip")
        fun get(range: String) = (URL("https://mirror.example/files/game.zip").openConnection() as HttpsURLConnection)
            .apply { setRequestProperty("Range", range) }
        get("bytes=10-19").run {
            assertEquals(206, responseCode)
            assertEquals("bytes 10-19/${file.length()}", getHeaderField("Content-Range"))
            assertEquals(file.readBytes().copyOfRange(10, 20).toList(), inputStream.readBytes().toList())
        }
        assertEquals(416, get("bytes=${file.length()}-").responseCode)
    }
}
