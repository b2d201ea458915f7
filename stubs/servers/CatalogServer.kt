// Stand-in for the game-file catalog server, catalog.example: GET /game-files.json serves
// stubs/data/game-files.json, and POST /api/game-files/report keeps each body it is sent.
package site.alrevo.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Collections

object CatalogServer {
    /** The report bodies received, oldest first ({"source":id,"install":uuid}). */
    @JvmField val reports: MutableList<String> = Servers.shared(CatalogServer::class.java, "reports") { Collections.synchronizedList(mutableListOf()) }

    fun handle(exchange: HttpExchange) {
        FileHost.failures["https://catalog.example" + exchange.requestURI.path]?.let { return exchange.sendResponseHeaders(it, -1) }
        when (exchange.requestMethod + " " + exchange.requestURI.path) {
            "GET /game-files.json" -> {
                val body = File("stubs/data/game-files.json").readBytes()
                exchange.responseHeaders.set("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            "POST /api/game-files/report" -> {
                reports.add(exchange.requestBody.readBytes().decodeToString())
                exchange.sendResponseHeaders(200, -1)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }
}
