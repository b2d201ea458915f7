// Stand-in for the file hosts the catalog points at: dropdrive.rip, whose /d/<id> is a download
// web page and /h/<id> the file itself, and the mirrors (mirror.example, mirror2.example). Any
// other path serves the file named by its last segment, with ETag and ranges (206, 416).
package site.alrevo.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

object FileHost {
    /** The files served, by name: a test puts an archive here. */
    @JvmField val files: MutableMap<String, File> = Servers.shared(FileHost::class.java, "files") { ConcurrentHashMap() }

    /** A status to answer instead, by URL ("https://mirror.example/files/game.zip" to 500). */
    @JvmField val failures: MutableMap<String, Int> = Servers.shared(FileHost::class.java, "failures") { ConcurrentHashMap() }

    /** Bytes per second to send a file at, by name, so a test can stop a download midway. */
    @JvmField val slow: MutableMap<String, Int> = Servers.shared(FileHost::class.java, "slow") { ConcurrentHashMap() }

    fun handle(exchange: HttpExchange) {
        val host = Servers.host(exchange)
        val path = exchange.requestURI.path
        val headers = exchange.responseHeaders
        val head = exchange.requestMethod == "HEAD"
        failures["https://$host$path"]?.let { return exchange.sendResponseHeaders(it, -1) }
        val name = path.substringAfterLast('/')
        if (host == "dropdrive.rip" && path == "/d/$name") {
            val page = "<html><body><a href=\"/h/$name\" download>Download</a></body></html>".toByteArray()
            headers.set("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, if (head) -1 else page.size.toLong())
            if (!head) exchange.responseBody.write(page)
            return
        }
        val file = files[name] ?: return exchange.sendResponseHeaders(404, -1)
        val size = file.length()
        headers.set("Content-Type", "application/zip")
        headers.set("Content-Disposition", "attachment; filename=\"$name\"")
        headers.set("Accept-Ranges", "bytes")
        headers.set("ETag", "\"%x-%x\"".format(file.lastModified(), size))
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        if (range != null && from >= size) {
            headers.set("Content-Range", "bytes */$size")
            return exchange.sendResponseHeaders(416, -1)
        }
        if (range != null) headers.set("Content-Range", "bytes $from-$to/$size")
        headers.set("Content-Length", "${to - from + 1}")
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else to - from + 1)
        if (head) return
        val rate = slow[name]
        RandomAccessFile(file, "r").use { f ->
            f.seek(from)
            // At a set rate, a tenth of a second's bytes every tenth of a second.
            val buffer = ByteArray(rate?.let { maxOf(1, it / 10) } ?: (64 * 1024))
            var left = to - from + 1
            while (left > 0) {
                val n = f.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                exchange.responseBody.write(buffer, 0, n)
                left -= n
                if (rate != null) exchange.responseBody.flush().also { Thread.sleep(100) }
            }
        }
    }
}
