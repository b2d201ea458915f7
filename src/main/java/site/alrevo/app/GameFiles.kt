package site.alrevo.app

import android.content.Context
import android.text.format.Formatter
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Finding the game files and checking they are all there.
 *
 * The list a folder is checked against is a manifest.json: a JSON object whose
 * "files" array holds a relative path and an expected size for each file.
 */
object GameFiles {

    /**
     * Must be set before bundledManifest or size is used.
     */
    lateinit var appContext: Context

    /**
     * The manifest.json bundled in the APK's assets, copied to the app's files
     * folder. Null when the APK has none or it could not be copied.
     */
    val bundledManifest: File? by lazy {
        // Lazy, so the copy happens once per process and a null result is kept too.
        val out = File(appContext.filesDir, "manifest.json")
        try {
            appContext.assets.open("manifest.json").use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
            out
        } catch (e: Throwable) {
            null
        }
    }

    /** Parsed manifests by path. */
    private val parsed = HashMap<String, List<Pair<String, Long>>>()

    /**
     * Files of the test map. [check] leaves them out, [hasTestMap] checks
     * them on their own.
     */
    fun isTestMapFile(name: String): Boolean =
        "levels/env_test/" in name || name.startsWith("common/data/env_test_")

    class Problem(val path: String, val expected: Long, val actual: Long?)

    /**
     * The cache is a plain HashMap, so parsing and storing must not run on two threads at once.
     */
    @Synchronized
    fun entries(manifest: File): List<Pair<String, Long>> =
        parsed.getOrPut(manifest.path) {
            try {
                val arr = JSONObject(manifest.readText()).getJSONArray("files")
                (0 until arr.length()).mapNotNull { i ->
                    val e = arr.getJSONArray(i)
                    // Files under common/non_final/www/ are not counted.
                    e.getString(0).takeUnless { it.startsWith("common/non_final/www/") }?.let { it to e.getLong(1) }
                }
            } catch (e: Throwable) {
                // An unreadable list gives no entries, so manifestFor doesn't take it as a folder's
                // list.
                emptyList()
            }
        }

    /** Both the folder that holds the data folder, and the data folder itself. */
    fun gameData(folder: File): File? = when {
        // The data subfolder is tried first, so a folder holding data/ resolves to that, not to
        // itself.
        isData(File(folder, "data")) -> File(folder, "data")
        isData(folder) -> folder
        else -> null
    }

    private fun isData(d: File): Boolean =
        File(d, "x64").isDirectory && File(d, "common").isDirectory

    /**
     * A zip, rar or 7z file over 300 MB. Of a multi-part rar only the first
     * part counts.
     */
    private fun File.isGameArchive(): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        if (extension.lowercase(Locale.ROOT) !in setOf("zip", "rar", "7z")) return false
        val part = Regex("\\.part(\\d+)\\.rar$").find(lower)
        // Only a part number of value 1 counts, so both part1 and part01 pass. A rar without a
        // part number always passes this test.
        if (part != null && part.groupValues[1].toInt() != 1) return false
        // Strictly more than 300,000,000 bytes, in decimal units.
        return length() > 300000000L
    }

    /**
     * Check a folder against the list from [manifestFor], leaving out the
     * test map files. A file is a problem when it is missing or has a size
     * other than the listed one.
     */
    fun check(data: File): Report {
        val manifest = manifestFor(data)
        val problems = mutableListOf<Problem>()
        // Without a list there are no rows and no problems; isComplete still stays false.
        val rows = (manifest?.let { entries(it) } ?: emptyList())
            .filterNot { isTestMapFile(it.first) }
        // The total counts listed sizes, missing files included.
        var size = 0L
        rows.forEach { (rel, expected) ->
            size += expected
            val f = File(data, rel)
            when {
                !f.exists() -> problems.add(Problem(rel, expected, null))
                // Sizes must match exactly; a larger file counts as wrong too.
                f.length() != expected -> problems.add(Problem(rel, expected, f.length()))
            }
        }
        return Report(data, rows.size, size, problems, manifest)
    }

    /**
     * Whether every test map file in the list is there with the right size.
     * False when there is no list.
     */
    fun hasTestMap(data: File): Boolean {
        val manifest = manifestFor(data) ?: return false
        val test = entries(manifest).filter { isTestMapFile(it.first) }
        // A list without test map files counts as having it.
        if (test.isEmpty()) return true
        // File.length gives 0 for a missing file, so a missing file fails here unless its listed
        // size is 0.
        return test.all { File(data, it.first).length() == it.second }
    }

    /**
     * Which list a folder is tested against: the bundled one when there is
     * one, otherwise the folder's own manifest.json if it has one that lists files.
     */
    fun manifestFor(data: File): File? =
        bundledManifest ?: File(data, "manifest.json").takeIf { it.isFile && entries(it).isNotEmpty() }

    /**
     * Look for installs and downloads, level by level from root, at most
     * [depth] levels down and 4000 folders in all. Every game data folder
     * found is checked; large game archives are collected.
     */
    fun scan(root: File, depth: Int = 6): ScanResult {
        val folders = mutableListOf<Report>()
        val found = mutableListOf<File>()
        val seen = mutableSetOf<String>()
        var frontier = listOf(root)
        var visited = 0
        // Levels 0 to depth inclusive, so the root plus depth levels below it.
        for (level in 0..depth) {
            val next = mutableListOf<File>()
            for (d in frontier) {
                // This counts folders looked at, not levels. Past 4000 the level stops, and the
                // check after the loop ends the whole scan.
                if (++visited > 4000) break
                val data = gameData(d)
                if (data != null) {
                    // The same data folder can be reached by different paths, so each is checked
                    // only once by canonical path. A data folder is never searched further down,
                    // even when it was reached through its parent.
                    if (seen.add(data.canonicalPath)) folders.add(check(data))
                    continue
                }
                d.listFiles()?.forEach { child ->
                    if (child.name.startsWith(".")) return@forEach
                    if (child.isDirectory) {
                        if (child.name !in skippedFolders && !child.name.startsWith("AssetCache-")) next.add(child)
                    } else if (child.isGameArchive()) found.add(child)
                }
            }
            if (next.isEmpty() || visited > 4000) break
            frontier = next
        }
        // Fewest problems first, folders without a list last, then the
        // shorter path first.
        folders.sortWith(compareBy<Report>({ it.manifest == null }, { it.problems.size }, { it.data.path.length }))
        return ScanResult(folders, found)
    }

    /** A file size in Android's own short format. */
    fun size(bytes: Long): String = Formatter.formatShortFileSize(appContext, bytes)

    /** Folders that are never searched. */
    private val skippedFolders = setOf("x64", "common", "b", "EngineFiles",
        "__MACOSX", "Library", "tmp", ".Trash", "Mods", "mods", "Self Radio", "Patches", "userdata", "sandbox", "Android")

    class Report(
        val data: File,
        val fileCount: Int,
        val totalBytes: Long,
        val problems: List<Problem>,
        /** The list the folder was checked against. Null when there wasn't one to check it against. */
        val manifest: File?,
    ) {
        val missing get() = problems.filter { it.actual == null }
        val wrongSize get() = problems.filter { it.actual != null }
        /** Complete only when there was a list to complete it against. */
        val isComplete get() = problems.isEmpty() && manifest != null

        /** Up to two of these. */
        private fun List<Problem>.examples(): String =
            if (size < 2) this[0].path
            else tr("{arg0} and {arg1}", this[0].path, this[1].path)

        /** A title and a text saying what is wrong with the folder. */
        val explanation: Pair<String, String> get() {
            if (manifest == null) return tr("No list of the game's files") to tr(
                "This folder has the game's x64 and common folders but no data/manifest.json, the list of the game's files the app checks and the game reads. Get the game files from the app's download, which has it.")
            if (isComplete) return tr("Game files OK") to tr(
                "All {arg0} game files are there and complete.", fileCount)
            val reasons = mutableListOf<String>()
            if (missing.isNotEmpty()) {
                val size = missing.sumOf { it.expected }
                val count = if (missing.size == 1) tr("1 file is missing ({arg0} in all), for example {arg1}.", size(size), missing.examples())
                            else tr("{arg0} files are missing ({arg1} in all), for example {arg2}.", missing.size, size(size), missing.examples())
                // With every file missing there is no game here at all;
                // otherwise unpacking or copying was cut short.
                reasons.add(if (missing.size == fileCount) tr("This folder has none of the game's files.") else count + tr(
                    " Unpacking or copying probably stopped before the end, most often because the phone ran out of storage. Free up space, delete this folder and unpack the game again."))
            }
            if (wrongSize.isNotEmpty()) {
                val f = wrongSize[0]
                reasons.add(if (wrongSize.size == 1)
                    tr("1 file has the wrong size, for example {arg0} ({arg1} instead of {arg2}). These files are damaged, usually by an interrupted download or unpack, or come from a different version of the game. Delete the folder and unpack the game again.",
                        f.path, size(f.actual!!), size(f.expected))
                else tr("{arg0} files have the wrong size, for example {arg1} ({arg2} instead of {arg3}). These files are damaged, usually by an interrupted download or unpack, or come from a different version of the game. Delete the folder and unpack the game again.",
                        wrongSize.size, f.path, size(f.actual!!), size(f.expected)))
            }
            // With both kinds of problem, the damaged title wins.
            return (if (wrongSize.isNotEmpty()) tr("Some game files are damaged") else tr("Some game files are missing")) to reasons.joinToString("\n\n")
        }

        /** The full list for display. */
        val details get() = problems.joinToString("\n") {
            if (it.actual == null) "missing: " + it.path + " (" + it.expected + " bytes)"
            else "wrong size: " + it.path + " is " + (it.actual) + " bytes, expected " + it.expected
        }
    }

    class ScanResult(
        val folders: List<Report>,
        val archives: List<File>,
    ) {
        /**
         * First after the sort in scan, so the folder with a list and the fewest problems.
         */
        val best: Report? get() = folders.firstOrNull()
    }
}
