// Stand-in for a player's own game-file server, whose address the user types into the Game files
// page's link field: plain HTTP on this machine, http://localhost:8642, serving the other players'
// copy of the game (GameArchive.copy): /data/manifest.json and /data/<path>, a Range answered with
// 206 and Content-Range, or 416 past the end.
package site.alrevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object GameFileServer {
    /** What the user types. */
    const val ADDRESS = "http://localhost:8642"

    /** A test sets another version here to serve the manifest as of that version. */
    @JvmField val version: AtomicReference<String?> = Servers.shared(GameFileServer::class.java, "version") { AtomicReference(null) }

    /** How many requests to cut off before answering, as a dropped connection would. */
    @JvmField val cuts: AtomicInteger = Servers.shared(GameFileServer::class.java, "cuts") { AtomicInteger() }

    /** How many range answers to break off halfway through their bytes, as a connection dropping mid-read. */
    @JvmField val halves: AtomicInteger = Servers.shared(GameFileServer::class.java, "halves") { AtomicInteger() }

    fun start(copy: File) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0)
        server.executor = Executors.newCachedThreadPool()
        // A handler that throws leaves the exchange open, so its connection is dropped, not ended.
        server.createContext("/") { exchange -> handle(exchange, copy); exchange.close() }
        server.start()
    }

    private fun handle(exchange: HttpExchange, copy: File) {
        if (cuts.getAndUpdate { maxOf(0, it - 1) } > 0) return
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
        val file = File(copy, path)
        // Every answer closes its connection, so each request meets the server afresh.
        exchange.responseHeaders.set("Connection", "close")
        if (!path.startsWith("/data/") || ".." in path || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        var body = file.readBytes()
        version.get()?.takeIf { path == "/data/manifest.json" }?.let {
            body = body.decodeToString().replace(Regex("\"version\"\\s*:\\s*\"[^\"]*\""), "\"version\": \"$it\"").toByteArray()
        }
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) {
            exchange.sendResponseHeaders(200, body.size.toLong())
            return exchange.responseBody.write(body)
        }
        val from = range.groupValues[1].toInt()
        if (from >= body.size) {
            exchange.responseHeaders.set("Content-Range", "bytes */${body.size}")
            return exchange.sendResponseHeaders(416, -1)
        }
        val to = minOf(range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE, body.size - 1)
        exchange.responseHeaders.set("Content-Range", "bytes $from-$to/${body.size}")
        if (halves.getAndUpdate { maxOf(0, it - 1) } > 0) {
            exchange.sendResponseHeaders(206, 0)
            exchange.responseBody.apply { write(body, from, (to - from + 1) / 2); flush() }
            throw IOException("cut halfway")
        }
        exchange.sendResponseHeaders(206, (to - from + 1).toLong())
        exchange.responseBody.write(body, from, to - from + 1)
    }
}
