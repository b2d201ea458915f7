package site.alrevo.app

import org.json.JSONException
import org.json.JSONObject

// A small in-app message, as parsed from the announcements feed.
class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val action: String?, // "openPatches" | "openURL" | "openGameFiles"
    val url: String?, // openURL target
    val minAppVersion: String?,
    val maxAppVersion: String?,
    val until: String?, // yyyy-MM-dd, last day shown
    val times: Int?, // show limit, default 3
    val unlessPatchInstalled: String?, // never show once this patch is installed
) {
    /**
     * Only id, title and body are required.
     */
    companion object {
        /**
         * Throws if id, title or body is missing. An unknown action and empty optional strings
         * become null. A non-numeric times gives 0, which means never shown.
         */
        @Throws(JSONException::class)
        fun parse(o: JSONObject) = Announcement(
            id = o.getString("id"),
            title = o.getString("title"),
            body = o.getString("body"),
            action = o.optString("action").takeIf { it in setOf("openPatches", "openURL", "openGameFiles") },
            url = o.optString("url").ifEmpty { null },
            minAppVersion = o.optString("minAppVersion").ifEmpty { null },
            maxAppVersion = o.optString("maxAppVersion").ifEmpty { null },
            until = o.optString("until").ifEmpty { null },
            times = if (o.has("times")) o.optInt("times") else null,
            unlessPatchInstalled = o.optString("unlessPatchInstalled").ifEmpty { null },
        )
    }
}
