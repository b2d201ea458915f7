package site.alrevo.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import java.io.File

/// Folders that hold alrevo data: the folder the player picked with
/// the document picker, and a folder found inside the app's own Documents
/// folder (added by dropping it with a file manager into
/// Android/data/site.alrevo.app/files).
@SuppressLint("SdCardPath")
object GameFolder {
    private const val pickedKey = "gameFolderPath"
    private const val subpathKey = "gameFolderSubpath"
    private const val nameKey = "gameFolderName"
    private const val inAppKey = "gameFolderInApp"
    private const val acceptedKey = "gameFolderAcceptedProblems"

    private val defaults get() = GameSettings.defaults
    val appFolder: File get() = Paths.documents

    /// A second shared folder checked when the app is allowed to see other
    /// apps' storage: /sdcard/AlreVo.
    private val shared: File get() = File(Environment.getExternalStorageDirectory(), "AlreVo")
    val allFilesAccess: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    /// A picked folder that is incomplete, held until the player decides
    /// to play anyway.
    private var pendingPick: Pair<File, GameFiles.Report>? = null

    /// The result of opening a picked tree.
    sealed class Choice {
        class Accepted(val report: GameFiles.Report) : Choice()
        /// Loose archives found, nothing unpacked yet.
        class ArchivesOnly(val archives: List<File>) : Choice()
        /// A game was found but files are missing or corrupt.
        class Incomplete(val report: GameFiles.Report) : Choice()
        /// Nothing usable in the folder.
        class Refused(val message: String) : Choice()
    }

    @Volatile var found: File? = null
        private set
    @Volatile var needsAccess: File? = null
        private set
    @Volatile var acceptedProblemCount = 0
        private set
    @Volatile var archivesFound: List<File> = emptyList()
        private set
    /// The report of a game in the app's folder that can't be used.
    @Volatile var appFolderReport: GameFiles.Report? = null
        private set

    /// Called when a game folder is accepted.
    var ready: () -> Unit = {}
    var log: (String) -> Unit = {}

    val isPicked: Boolean get() = defaults.string(pickedKey) != null
    val inAppFolder: Boolean get() = defaults.bool(inAppKey)
    val isChosen: Boolean get() = found != null
    val name: String get() = defaults.string(nameKey) ?: "folder"

    private var testMapChecked: Pair<String, Boolean>? = null
    /// True when the files include the GTA VI test map; checked once per
    /// folder.
    val testMapAvailable: Boolean
        get() {
            val game = found ?: return false
            testMapChecked?.let { if (it.first == game.path) return it.second }
            val hasTestMap = GameFiles.hasTestMap(game)
            if (!hasTestMap) log("The game files don't include the GTA VI test map; that Sandbox map is unavailable.")
            testMapChecked = game.path to hasTestMap
            return hasTestMap
        }

    /// Opens the settings screen that lets All files access be granted.
    fun askForAccess(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        context.startActivity(Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        ))
    }

    private fun clear() {
        for (key in listOf(pickedKey, subpathKey, nameKey, inAppKey)) defaults[key] = null
        found = null
    }

    /// Checks the stored data folder, if there is one.
    fun checkChosen(): GameFiles.Report? = open()?.let { GameFiles.check(it) }

    /// The first data folder in a tree the player picked. Also collects
    /// the archives the tree holds.
    fun choose(picked: File): Choice {
        log("Folder picked: ${picked.path} (readable: ${picked.canRead()})")
        if (!picked.canRead()) {
            return Choice.Refused(tr("The app was not allowed to open that folder. Allow All files access for Five Star Port, or move your game folder into the GTA V Port folder (Android/data/site.alrevo.app/files); the app finds it there by itself."))
        }
        val result = GameFiles.scan(picked)
        archivesFound = result.archives

        val report = result.best
        if (report == null) {
            return if (result.archives.isNotEmpty()) {
                log("No unpacked game in the picked folder; archives: ${result.archives.map { it.name }}")
                Choice.ArchivesOnly(result.archives)
            } else {
                Choice.Refused(
                    tr(
                        "There is no game in \"{arg0}\". Choose the folder that has your game in it. Any folder above it works too: the app searches everything inside.",
                        picked.name
                    )
                )
            }
        }

        val subpath = relative(report.data, picked)
        if (!report.isComplete && !accepted(report, subpath)) {
            pendingPick = picked to report
            val location = subpath.ifEmpty { "the picked folder" }
            log("Picked game folder can't be used ($location): ${report.problems.size} problems")
            log(report.details.lines().take(20).joinToString("\n"))
            return Choice.Incomplete(report)
        }

        defaults[pickedKey] = picked.path
        defaults[inAppKey] = false
        defaults[subpathKey] = report.data.path
        defaults[nameKey] = displayName(report.data)
        acceptedProblemCount = report.problems.size
        found = report.data
        log(
            "Game folder accepted: data at ${report.data.path}, " +
                if (report.isComplete) "all ${report.fileCount} files checked" else "${report.problems.size} problem files, played anyway"
        )
        ready()
        return Choice.Accepted(report)
    }

    /// The play-anyway option: only for incomplete folders that have a
    /// manifest and at most 20 problem files.
    fun playAnywayAllowed(report: GameFiles.Report): Boolean =
        !report.isComplete && report.manifest != null && report.problems.size <= 20

    /// Accepts an incomplete folder: the pending pick when it is the one
    /// shown, otherwise the folder found in the app's or the shared folder.
    fun playAnyway(report: GameFiles.Report): Boolean {
        if (!playAnywayAllowed(report)) return false
        val pending = pendingPick
        if (pending != null && pending.second.data == report.data) {
            val subpath = relative(report.data, pending.first)
            defaults[acceptedKey] = "${report.problems.size}|$subpath"
            return when (choose(pending.first)) {
                is Choice.Accepted -> { pendingPick = null; true }
                else -> false
            }
        }
        val root = if (report.data.path.startsWith(appFolder.path)) appFolder else shared
        defaults[acceptedKey] = "${report.problems.size}|${relative(report.data, root)}"
        log("Playing anyway with ${report.problems.size} problem files in ${report.data.path}")
        return findInAppFolder()
    }

    private fun accepted(report: GameFiles.Report, subpath: String): Boolean {
        val stored = defaults.string(acceptedKey)?.split('|', limit = 2) ?: return false
        if (stored.size != 2 || stored[1] != subpath) return false
        return report.problems.size <= (stored[0].toIntOrNull() ?: 0) && playAnywayAllowed(report)
    }

    /// Forgets a picked folder; the folder in the app takes over.
    fun forgetPicked() {
        if (!isPicked) return
        log("The picked game folder is forgotten; looking in the app's folder.")
        clear()
    }

    /// Finds the game folder at launch: the picked one when there is one,
    /// otherwise a folder in the app's or the shared folder. Notes a folder
    /// that only All files access would make readable.
    fun look() {
        needsAccess = null
        val picked = defaults.string(pickedKey)?.let { File(it) }
        if (picked != null) {
            found = open()
            if (found == null) {
                log("The picked game folder is gone or can't be read: ${picked.path}")
                if (!allFilesAccess && picked.exists()) {
                    needsAccess = picked
                    return
                }
            }
        } else {
            findInAppFolder()
            if (found == null && !allFilesAccess && shared.exists()) {
                needsAccess = shared
            }
        }
    }

    /// The stored data folder, if it is still a game folder with a manifest.
    fun open(): File? {
        val stored = File(defaults.string(subpathKey) ?: return null)
        return if (GameFiles.gameData(stored) == stored && GameFiles.manifestFor(stored) != null) stored else null
    }

    /// Looks for a game in the app's folder, and in /sdcard/AlreVo
    /// when All files access has been granted. Does nothing while a picked
    /// folder is stored.
    fun findInAppFolder(): Boolean {
        if (defaults.string(pickedKey) != null) return false
        val hadProblems = appFolderReport?.explanation?.second
        appFolderReport = null
        val candidates = listOf(appFolder) + if (allFilesAccess && shared.isDirectory) listOf(shared) else emptyList()
        val scans = candidates.map { it to GameFiles.scan(it) }
        archivesFound = scans.flatMap { it.second.archives }
        // Fewest problems first, folders without a manifest last, then the shortest path
        val result = scans
            .mapNotNull { (root, scan) -> scan.best?.let { root to it } }
            .minWithOrNull(
                compareBy<Pair<File, GameFiles.Report>>(
                    { if (it.second.manifest == null) Int.MAX_VALUE else it.second.problems.size },
                    { it.second.data.path.length }
                )
            )
        if (result == null) {
            if (inAppFolder) {
                log("The game folder is no longer in the app's folder.")
                clear()
            }
            found = null
            return false
        }
        val (root, report) = result
        val rootPath = relative(report.data, root)
        if (!report.isComplete && !accepted(report, rootPath)) {
            // Only a new explanation is worth a log line
            if (hadProblems != report.explanation?.second) {
                log("Game folder in the app's folder can't be used ($rootPath): ${report.problems.size} problems")
                log(report.details.lines().take(20).joinToString("\n"))
            }
            appFolderReport = report
            if (inAppFolder) clear()
            found = null
            return false
        }
        acceptedProblemCount = report.problems.size
        val location = report.data.path
        // Log only when the found folder changed
        if (defaults.string(subpathKey) != location) {
            log(
                "Game folder found: $location (" +
                    (if (report.isComplete) "all ${report.fileCount} files checked" else "${report.problems.size} problem files, played anyway") +
                    ")"
            )
        }
        defaults[inAppKey] = root == appFolder
        defaults[subpathKey] = report.data.path
        defaults[nameKey] = displayName(report.data)
        found = report.data
        ready()
        return true
    }

    /// The tree URI key the document picker encodes, back to a file path.
    /// The "primary" volume and SD cards have different mount points.
    fun pickedPath(tree: Uri): File? {
        val id = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull() ?: return null
        val (volume, subpath) = id.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage/$volume")
        return File(root, subpath)
    }

    /// A folder named "data" is shown by its parent's name.
    private fun displayName(data: File): String =
        if (data.name == "data") data.parentFile?.name ?: data.name else data.name

    private fun relative(file: File, root: File): String {
        val filePath = file.canonicalPath
        val rootPath = root.canonicalPath
        return if (filePath.startsWith(rootPath)) filePath.removePrefix(rootPath).trim('/') else filePath
    }
}
