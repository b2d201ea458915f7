package site.alrevo.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks the website's latest.json for a newer Android release. The popup is
 * offered at most once per version: the version is recorded when it is shown.
 */
object UpdateCheck {
    private const val SHOWN_KEY = "updatePromptShownFor"

    /**
     * A newer (version, post) for the popup, or null. Every decision is logged;
     * network or parse failures return null silently.
     */
    fun check(log: (String) -> Unit): Pair<String, String>? = runCatching {
        // Theme.appVersion is shown as "v1.2.3": the "v" goes, as the website's version has none.
        val current = Theme.appVersion.trim().removePrefix("v").substringBefore('-')
        val connection = (URL("https://updates.example/latest.json").openConnection()
            as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
        }
        val root = try {
            if (connection.responseCode != 200) {
                log("Update check: no answer from the website (HTTP ${connection.responseCode}).")
                return@check null
            }
            JSONObject(connection.inputStream.bufferedReader().readText())
        } finally {
            connection.disconnect()
        }
        val android = root.optJSONObject("android") ?: run {
            log("Update check: the website lists no Android release yet.")
            return@check null
        }
        val latest = android.optString("version").trim()
        // Only a full link (one with a host) is kept as the release post; anything else gets the channel.
        val post = android.optString("post").takeIf { runCatching { URL(it).host != "" }.getOrDefault(false) }
            ?: "https://t.me/examplechannel/786"
        when {
            !isNewer(latest, current) -> {
                log("Update check: v$current is the newest (the website has v$latest).")
                null
            }
            GameSettings.defaults.string(SHOWN_KEY) == latest -> {
                log("Update check: v$latest is out (this is v$current); already told the player.")
                null // already shown
            }
            else -> {
                GameSettings.defaults.set(SHOWN_KEY, latest)
                log("Update check: v$latest is out (this is v$current); showing the update popup.")
                latest to post
            }
        }
    }.getOrDefault(null) // offline, slow, or unparseable is silent

    /** Numeric comparison: "1.10" is newer than "1.9". */
    fun isNewer(a: String, b: String): Boolean {
        fun parts(s: String) = s.trim().split('.')
            .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val da = pa.getOrElse(i) { 0 }
            val db = pb.getOrElse(i) { 0 }
            if (da != db) return da > db
        }
        return false
    }
}
