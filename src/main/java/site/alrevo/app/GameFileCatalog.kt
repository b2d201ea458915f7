package site.alrevo.app

import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

/**
 * Where to get the game files, read from a server catalog.
 *
 * [fetch] is BLOCKING (plain java.net, no HTTP dependency) — callers run it off
 * the main thread. It always returns a usable catalog: any network or parse
 * failure yields [fallback].
 */
class GameFileCatalog(
  /** The main source. */
  val primary: Source,
  /** Alternative sources. */
  val mirrors: List<Source>,
  /** Official patch bundles; null when the server sends none. */
  val patches: List<OfficialPatch>? = null
) {
  class Source(
    val id: String,
    val name: String,
    val url: String,
    val page: String?,
    /** A raw file URL for direct download; null when there is none. */
    val hotlink: String? = null
  ) {
    /** The hotlink when present, else a hotlink derived from the page URL
     *  when it matches a known mirror's pattern (dropdrive: .../d/<id> →
     *  .../h/<id>); null when there is no raw URL. */
    val directLink: String?
      get() {
        // Only [url] is matched for a derived link, never [page].
        hotlink?.let { return it }
        val u = Uri.parse(url)
        val seg = u.pathSegments
        // The path must be exactly two segments, so any longer or shorter path gives null.
        return if (u.host == "dropdrive.rip" && seg.size == 2 && seg[0] == "d")
          "https://dropdrive.rip/h/${seg[1]}"
        else null
      }
  }

  companion object {
    private const val ENDPOINT = "https://catalog.example/game-files.json"

    /** What the catalog falls back to when it can't be fetched. */
    val fallback = GameFileCatalog(
      primary = Source(
        id = "dropdrive",
        name = "Dropdrive",
        url = "https://dropdrive.rip/d/tzPNTqNb",
        page = "https://dropdrive.rip/d/tzPNTqNb"
      ),
      mirrors = listOf()
    )

    /**
     * id, name and url are required, and getString throws when one is missing, which [fetch] turns
     * into [fallback]. optString gives "" for an absent key, and ifEmpty maps that to null.
     */
    private fun parseSource(o: JSONObject) = Source(
      id = o.getString("id"),
      name = o.getString("name"),
      url = o.getString("url"),
      page = o.optString("page").ifEmpty { null },
      hotlink = o.optString("hotlink").ifEmpty { null }
    )

    fun fetch(): GameFileCatalog { return try {
      val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 15_000
        setRequestProperty("Accept", "application/json")
        useCaches = false
      }
      try {
        // Any status other than 200 returns the fallback without reading the body. The finally
        // block still disconnects.
        if (conn.responseCode != 200) return fallback
        val body = conn.inputStream.bufferedReader().readText()
        val obj = JSONObject(body)
        // A missing mirrors key gives an empty list. One malformed mirror fails the whole parse
        // and falls back.
        val mirrors = obj.optJSONArray("mirrors")
        GameFileCatalog(
          primary = parseSource(obj.getJSONObject("primary")),
          mirrors = (0 until (mirrors?.length() ?: 0)).map { parseSource(mirrors!!.getJSONObject(it)) },
          // no "patches" key = null
          patches = if (obj.has("patches")) OfficialPatch.parseList(obj.optJSONArray("patches")) else null
        )
      } finally {
        conn.disconnect()
      }
    } catch (_: Throwable) {
      fallback
    } }

    /** Best-effort report of the chosen source, with an anonymous install ID;
     *  failures are ignored. */
    fun report(sourceID: String) {
      // The report runs on its own thread so the caller never waits. Nothing joins it.
      Thread {
        val prefs = GameSettings.defaults
        // The ID is created once and stored, so later reports reuse it even if this send fails.
        val install = prefs.string("gameFileReportInstallID") ?: UUID.randomUUID().toString()
          .lowercase(Locale.ROOT).also { prefs.set("gameFileReportInstallID", it) }
        try {
          val conn = (URL("https://catalog.example/api/game-files/report")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json")
          }
          conn.outputStream.use {
            it.write(JSONObject().put("source", sourceID).put("install", install)
              .toString().toByteArray())
          }
          // Reading the response code is what completes the POST and waits for the reply. The
          // value itself is discarded.
          conn.responseCode
          conn.disconnect()
        } catch (_: Throwable) {}
      }.start()
    }
  }
}
