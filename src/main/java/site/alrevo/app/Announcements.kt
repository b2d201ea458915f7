/*
 * Downloads the announcement list, chooses the first announcement that is eligible, and records
 * per-id show counts and completed ids in GameSettings.defaults. Completed ids are stored as one
 * newline-joined string. Show counts are stored as a JSON object string keyed by id. pick reads
 * both and tests each entry in a fixed order of checks; the first failing check becomes the skip
 * reason. countShow and markDone update those stored values, and they are what make later pick
 * calls skip an entry.
 */
package site.alrevo.app

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// In-app announcements fetched from the site. Shows are counted per announcement (cap from the entry), and
// announcements whose action was taken are not shown again.
object Announcements {
    private const val DONE_KEY = "announcementsDone"
    private const val SHOWS_KEY = "announcementShows"

    /**
     * Returns null on a non-200 status or any network or JSON error. An empty list means the feed
     * loaded but had no parsable entries.
     */
    fun fetch(): List<Announcement>? = runCatching {
        val connection = (URL("https://portal.example/announcements.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (connection.responseCode != 200) {
                null
            } else {
                val root = JSONObject(connection.inputStream.bufferedReader().readText())
                val entries = root.getJSONArray("announcements")
                // Entries that fail to parse are skipped.
                (0 until entries.length()).mapNotNull { runCatching { Announcement.parse(entries.getJSONObject(it)) }.getOrNull() }
            }
        } finally {
            // Runs even when reading or parsing throws.
            connection.disconnect()
        }
    }.getOrNull()

    // Returns the first announcement to show, plus why each one before it was skipped.
    fun pick(list: List<Announcement>, appVersion: String, today: Date = Date()): Pair<Announcement?, List<String>> {
        val skipped = mutableListOf<String>()
        // A missing value gives an empty set.
        val done = GameSettings.defaults.string(DONE_KEY)?.split('\n')?.toSet() ?: emptySet()
        // An unreadable stored value is treated as an empty object, so every count reads as 0.
        val shows = runCatching { JSONObject(GameSettings.defaults.string(SHOWS_KEY) ?: "{}") }.getOrDefault(JSONObject())
        // yyyy-MM-dd strings sort the same way as the dates they hold, which is why until can be
        // compared as a string.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today)
        for (item in list) {
            val reason = when {
                item.id in done -> "action taken"
                // times defaults to 3, and a negative value acts as 0, so the entry is never
                // shown. For example, times 2 with 2 recorded shows is skipped.
                shows.optInt(item.id) >= (item.times ?: 3).coerceAtLeast(0) -> "shown ${shows.optInt(item.id)} times"
                item.minAppVersion != null && UpdateCheck.isNewer(item.minAppVersion, appVersion) -> "for v${item.minAppVersion} and later"
                item.maxAppVersion != null && UpdateCheck.isNewer(appVersion, item.maxAppVersion) -> "for up to v${item.maxAppVersion}"
                // until is the last day shown, so the entry is dropped only once today is past it.
                item.until != null && item.until < today -> "ended ${item.until}"
                item.unlessPatchInstalled != null && PatchManager.installedVersion(item.unlessPatchInstalled) != null -> "${item.unlessPatchInstalled} installed"
                item.action == "openURL" && item.url == null -> "openURL without a url"
                else -> null
            }
            // Returns at the first eligible entry. Later entries are not checked and do not appear
            // in skipped.
            if (reason == null) return item to skipped
            skipped += "${item.id} ($reason)"
        }
        return null to skipped
    }

    fun countShow(id: String) {
        val shows = runCatching { JSONObject(GameSettings.defaults.string(SHOWS_KEY) ?: "{}") }.getOrDefault(JSONObject())
        // A missing id counts from 0. The whole object is rewritten on each call.
        shows.put(id, shows.optInt(id) + 1)
        GameSettings.defaults.set(SHOWS_KEY, shows.toString())
    }

    fun markDone(id: String) {
        // Stored as a set, so marking an id twice keeps a single copy.
        val done = GameSettings.defaults.string(DONE_KEY)?.split('\n')?.toMutableSet() ?: mutableSetOf()
        done.add(id)
        GameSettings.defaults.set(DONE_KEY, done.joinToString("\n"))
    }

    fun shows(id: String): Int {
        val shows = runCatching { JSONObject(GameSettings.defaults.string(SHOWS_KEY) ?: "{}") }.getOrDefault(JSONObject())
        return shows.optInt(id)
    }

    fun actionTitle(action: String) = when (action) {
        "openPatches" -> tr("Official patches")
        "openGameFiles" -> tr("Game files")
        else -> tr("Open")
    }
}
