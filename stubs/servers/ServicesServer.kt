// Stand-in for the app's service servers: the usage statistics (POST portal.example/api/stats),
// the announcements feed (GET portal.example/announcements.json), the website's latest release
// (GET updates.example/latest.json) and the log upload (POST logs.example/api/log). It keeps what
// it is sent and serves what the tests put in its fields (or the start's -Dfeed and -Dlatest files).
package site.alrevo.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Collections

object ServicesServer {
    /** The stats batches received, oldest first ({"id","common","events"}). */
    @JvmField val stats: MutableList<String> = Servers.shared(ServicesServer::class.java, "stats") { Collections.synchronizedList(mutableListOf()) }

    /** The log uploads received, oldest first: the request's X- headers, a blank line and the body. */
    @JvmField val logs: MutableList<String> = Servers.shared(ServicesServer::class.java, "logs") { Collections.synchronizedList(mutableListOf()) }

    /**
     * What is answered, by "METHOD host/path": the status and the body. By default the stats are taken,
     * the feed is empty, the website's release is this one (so nothing is offered), and a log gets a reference.
     */
    @JvmField val status: MutableMap<String, Int> = Servers.shared(ServicesServer::class.java, "status") { Collections.synchronizedMap(mutableMapOf()) }
    @JvmField val bodies: MutableMap<String, String> = Servers.shared(ServicesServer::class.java, "bodies") { Collections.synchronizedMap(mutableMapOf()) }

    fun defaults() {
        status.clear()
        bodies.clear()
        bodies["GET portal.example/announcements.json"] = """{"announcements": []}"""
        bodies["GET updates.example/latest.json"] = """{"android": {"version": "0.1.0", "post": "https://updates.example/post/0.1.0"}}"""
        bodies["POST logs.example/api/log"] = """{"id": "LOG-1"}"""
        // The start can serve its own: -Dfeed=<announcements.json> -Dlatest=<latest.json>.
        System.getProperty("feed")?.let { bodies["GET portal.example/announcements.json"] = File(it).readText() }
        System.getProperty("latest")?.let { bodies["GET updates.example/latest.json"] = File(it).readText() }
    }

    fun handle(exchange: HttpExchange) {
        val key = exchange.requestMethod + " " + Servers.host(exchange) + exchange.requestURI.path
        val sent = exchange.requestBody.readBytes().decodeToString()
        when (key) {
            "POST portal.example/api/stats" -> stats.add(sent)
            "POST logs.example/api/log" -> logs.add(exchange.requestHeaders.filterKeys { it.startsWith("X-") }
                .map { (name, values) -> "$name: ${values.joinToString()}" }.sorted().joinToString("\n") + "\n\n" + sent)
        }
        val bytes = bodies[key].orEmpty().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        val known = key in bodies || key == "POST portal.example/api/stats"
        exchange.sendResponseHeaders(status[key] ?: if (known) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
