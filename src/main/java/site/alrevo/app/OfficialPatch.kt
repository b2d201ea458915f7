package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * One official patch as the catalog (key "patches") or the bundled OfficialPatches.json lists it.
 * It comes either as [files], each fetched and checked on its own, or as one zip at [url].
 */
class OfficialPatch(
    val id: String,
    val name: String,
    val version: String,
    /** Downloaded only once the player chooses it. */
    val optIn: Boolean,
    /** Bytes in all, for the progress and the size shown. */
    val size: Long,
    val url: String?,
    /** Of the zip at [url]; null skips the check. */
    val sha256: String?,
    val detail: String?,
    val files: List<PatchFile>,
) {
    /** [path] is relative to the patch folder. */
    class PatchFile(val path: String, val size: Long, val url: String, val sha256: String)

    companion object {
        private fun JSONObject.optText(name: String): String? = optString(name).ifEmpty { null }

        /** id, name and version are required: a patch without one throws, like a bad source in the catalog. */
        fun parseList(arr: JSONArray?): List<OfficialPatch> = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            val files = o.optJSONArray("files")
            OfficialPatch(
                id = o.getString("id"),
                name = o.getString("name"),
                version = o.getString("version"),
                optIn = o.optBoolean("optIn"),
                size = o.optLong("size"),
                url = o.optText("url"),
                sha256 = o.optText("sha256"),
                detail = o.optText("detail"),
                files = (0 until (files?.length() ?: 0)).map { j ->
                    val f = files!!.getJSONObject(j)
                    PatchFile(f.getString("path"), f.getLong("size"), f.getString("url"), f.getString("sha256"))
                },
            )
        }
    }
}
