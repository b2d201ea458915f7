package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The install manifest (a JSON object whose "files" array holds
 * [path, size] pairs).
 *
 * Paths are validated per component and indexed exact-first with a
 * case-folded fallback.
 */
internal class InstallManifest(
    val files: List<Pair<String, Long>>
) {
    /**
     * Counts only entries that passed path validation.
     */
    val totalBytes = files.sumOf { it.second }
    /**
     * With duplicate paths, associate keeps the last index.
     */
    private val exact = files.withIndex().associate { (i, f) -> f.first to i }
    /**
     * Paths differing only in case collide here and the last wins. Exact lookup runs first, so a
     * case-exact match is always preferred.
     */
    private val folded = files.withIndex()
        .associate { (i, f) -> f.first.lowercase(Locale.ROOT) to i }

    fun index(path: String): Int? =
        exact[path] ?: folded[path.lowercase(Locale.ROOT)]

    companion object {
        /**
         * Load from [file]; entries with invalid paths are skipped. Returns
         * null if the file is missing, unreadable or malformed, or if it
         * has no usable files.
         */
        fun load(file: File): InstallManifest? {
            return runCatching {
                val arr = JSONObject(file.readText()).getJSONArray("files")
                val files = (0 until arr.length()).mapNotNull { i ->
                    val p = arr.getJSONArray(i)
                    val path = p.getString(0)
                    // Invalid paths are skipped. A malformed entry throws instead, making the
                    // whole load return null.
                    if (components(path) == null) null else path to p.getLong(1)
                }
                InstallManifest(files)
            }.getOrNull()?.takeIf { it.files.isNotEmpty() }
        }

        /** Game-root path validation: ≥1 component, no ..; a leading /
         *  (after turning \ into /) or a drive prefix X: is illegal. */
        fun components(raw: String): List<String>? {
            if (raw.isEmpty() || '\u0000' in raw) return null
            val path = raw.replace('\\', '/')
            if (path.startsWith("/") ||
                (path.length >= 2 && path[1] == ':')
            ) return null
            // Empty and "." segments drop out, so "a//./b" gives [a, b]; any ".." rejects the
            // path.
            val parts = path.split('/').filter { it.isNotEmpty() && it != "." }
            return parts.takeIf { it.isNotEmpty() && it.none { c -> c == ".." } }
        }
    }
}
