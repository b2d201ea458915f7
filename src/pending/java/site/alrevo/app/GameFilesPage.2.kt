package site.alrevo.app

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settings keys for the dropdrive failure memory. Both are cleared when a
 * download finishes without an error.
 */
private const val DROPDRIVE_FAILURES = "gameFilesDropdriveFailures"
private const val FROM_DROPDRIVE_PAGE = "gameFilesFromDropdrivePage"
private const val HOTLINK_AFTER = 2

/**
 * The game-files page: checks the game files, shows their status and the
 * ways to get them, and moves on to the next source when a download fails.
 * The game folder itself lives in [GameFolder].
 */
@Composable
fun GameFilesPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus {} }

    // Bumping the revision reruns the LaunchedEffect below that checks the
    // game files, so "look again" is an edit, not a new path.
    val revision = remember { mutableIntStateOf(0) }
    val checking = remember { mutableStateOf(true) }
    val report = remember { mutableStateOf<GameFiles.Report?>(null) }
    val found = remember { mutableStateOf(false) }

    val folderEmpty = remember { mutableStateOf(false) }

    // Title and message of the error card.
    val problem = remember { mutableStateOf<Pair<String, String>?>(null) }

    val listState = rememberLazyListState()
    // Seeded from the current state, so a download already running shows from the first frame.
    val install = remember { mutableStateOf(GameInstall.state) }

    // Bumped whenever the torrent manager reports a change, so the page
    // recomposes with its new state.
    val torrentRevision = remember { mutableIntStateOf(0) }

    // Seeded with the compiled-in list, so the page lists the game files from
    // the first frame; the fetched catalog replaces it as it lands.
    val catalog = remember { mutableStateOf(GameFileCatalog.fallback) }
    val linkText = remember { mutableStateOf("") }

    // The mirrors still to try for this download, front to back.
    val sourceQueue = remember { mutableStateOf<List<GameFileCatalog.Source>>(emptyList()) }

    // The archive URL the player was last pointed at.
    val lastLink = remember { mutableStateOf<String?>(null) }

    val dropdriveRoute = remember { mutableStateOf<String?>(null) }

    // Cancelling isn't a failure: a cancelled download doesn't count against dropdrive.
    val cancelledByPlayer = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The fetch is IO, so it runs off the main thread.
        catalog.value = withContext(Dispatchers.IO) { GameFileCatalog.load() }
        // Runs only after the fetch, so it gets the fetched catalog's patches rather than the
        // fallback's.
        PatchManager.remember(catalog.value.patches)
    }

    DisposableEffect(Unit) {
        // GameInstall and TorrentManager outlive this page, so their listeners
        // are removed when it leaves.
        val onInstall: () -> Unit = { install.value = GameInstall.state }
        val onTorrent: () -> Unit = { torrentRevision.intValue++ }
        GameInstall.changed.add(onInstall)
        TorrentManager.changed.add(onTorrent)
        onDispose {
            GameInstall.changed.remove(onInstall)
            TorrentManager.changed.remove(onTorrent)
        }
    }

    // Checks the game files whenever the revision changes.
    val revisionValue = revision.intValue
    // Keyed on the revision read above. Each bump cancels any check still running and starts a new
    // one.
    LaunchedEffect(revisionValue) {
        checking.value = true

        // Off the main thread: checking thousands of files would freeze the UI.
        withContext(Dispatchers.IO) { GameFiles.check(found, report) }

        checking.value = false
        // Called after every check, including ones that found nothing.
        host.gameFilesChanged()
    }

    // Reading the state here keys the effect below, so each new install state reruns it.
    val installState = install.value

    // What a finished download means: clear the failure memory on success,
    // hand a failed dropdrive page back, open a web page that came instead of
    // a file, move on to the next mirror, or show the error.
    LaunchedEffect(installState) {
        // Reads the current install state rather than the key, and stops for anything but
        // Finished, so only a finished download goes through the steps below.
        val state = install.value as? GameInstall.State.Finished ?: return@LaunchedEffect
        GameInstall.acknowledge()

        val error = state.error
        val sources = listOf(catalog.value.primary) + catalog.value.mirrors

        if (error == null) {
            // These are the keys named by DROPDRIVE_FAILURES and FROM_DROPDRIVE_PAGE.
            GameSettings.defaults.set("gameFilesDropdriveFailures", null)
            GameSettings.defaults.set("gameFilesFromDropdrivePage", false)
        }

        // The dropdrive page route gets first say on a real failure. When
        // gameFilesPageDropdriveFailed returns true it has handled the error, and nothing below
        // runs. When it returns false, the error falls through to the usual handling.
        if (error != null && error.kind != "cancelled" &&
            !cancelledByPlayer.value && dropdriveRoute.value == "page" &&
            gameFilesPageDropdriveFailed(
                host, catalog, problem, lastLink, cancelledByPlayer, dropdriveRoute,
                "the download stopped: " + error.message,
            )
        ) return@LaunchedEffect

        // Success and cancelling both drop the remaining mirrors and recheck the files, without
        // showing an error.
        if (error == null || error.kind == "cancelled") {
            sourceQueue.value = emptyList()
            revision.intValue = revision.intValue + 1
            return@LaunchedEffect
        }

        // The link served a web page instead of a file: open it in the browser.
        val notAFile = error.kind == "webPageNotFile"
        val cameIn = lastLink.value
        // The catalog source the failed link came from, or null when the link isn't one of the
        // catalog's URLs.
        val presented = sources.firstOrNull { lastLink.value == it.url }
        if (notAFile && cameIn != null) {
            gameFilesPageOpenBrowser(stack, host, catalog, problem, lastLink, cancelledByPlayer, dropdriveRoute, cameIn, presented?.id)
            return@LaunchedEffect
        }

        // Try the next mirror, except for the space errors: another mirror of
        // the same file doesn't make it fit.
        val descend = sourceQueue.value.isNotEmpty() &&
            error.kind !in setOf("notEnoughSpace", "outOfSpace")
        // Hands the rest of the queue to gameFilesPageNextSource, which takes the next mirror.
        if (descend) {
            gameFilesPageNextSource(sourceQueue, problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, sourceQueue.value)
            return@LaunchedEffect
        }

        // Out of mirrors: the error shows.
        problem.value = Pair(tr("Couldn't get the game files"), error.message ?: "")
        // Rechecks the files after the error is shown, since a failed download may have left some
        // files behind.
        revision.intValue = revision.intValue + 1
    }

    val running = installState as? GameInstall.State.Running

    // A stopped download that can be continued; only looked up while no game
    // is found, nothing is running and no check is in progress.
    val resumable = if (running == null
        && !found.value && !checking.value
    ) GameInstall.resumable() else null

    val currentReport = report.value
    // A null report counts as complete (`!= false`). An incomplete report still counts once at
    // least one problem has been accepted in GameFolder.
    val complete = found.value && (currentReport?.isComplete() != false || GameFolder.acceptedProblemCount > 0)
    // Status codes: 1 running, 2 complete, 0 neither. A running download wins over a complete
    // game.
    val status = when {
        running != null -> 1
        complete -> 2
        else -> 0
    }

    // (state, title, message) of the status card: true is ready, false is a
    // problem, null is neither.
    val triple = when {
        // The order of these branches sets priority. A check in progress hides everything, and an
        // error card comes before any found game.
        checking.value -> Triple(null, tr("Checking your game files…"), "")
        problem.value != null -> {
            val p = problem.value!!
            Triple(false, p.first, p.second)
        }
        found.value && currentReport != null && currentReport.isComplete() -> {
            // Says where it found the files.
            val where = if (GameFolder.inAppFolder) tr("\"{arg0}\" in the GTA V Port folder: all {arg1} game files checked ({arg2}).", GameFolder.name, currentReport.fileCount, GameFiles.size(currentReport.totalBytes)) else tr("\"{arg0}\" on this phone: all {arg1} game files checked ({arg2}).", GameFolder.name, currentReport.fileCount, GameFiles.size(currentReport.totalBytes))
            Triple(true, tr("Ready to play"), where)
        }

        // Reached only when the report isn't complete, so the title carries the number of
        // problems.
        found.value && currentReport != null -> Triple(true, readyWithProblems(currentReport.problems.size), tr("You chose to play anyway. ") + currentReport.explanation.second)
        found.value -> Triple(true, tr("Ready to play"), tr("\"{arg0}\" on this phone.", GameFolder.name))
        currentReport != null -> Triple(false, currentReport.explanation.first, tr("Found a game folder in GTA V Port, but it can't be used yet. ") + currentReport.explanation.second)
        GameFolder.needsAccess != null -> Triple(false, tr("Allow All files access"), tr("Your game is in {arg0}, which the app can only read with Android's All files access. Allow it, or move the game into the GTA V Port folder.", GameFolder.needsAccess!!.path))

        // With an asset server there is nothing to download: the game reads its files from there.
        GameSettings.assetServer.isNotEmpty() -> Triple(true, tr("Streaming from your server"), tr("{arg0} answers with the game's file list. The game reads its files from there while you play.", GameSettings.assetServer))
        // Only the first archive found is named.
        GameFolder.archivesFound.isNotEmpty() -> Triple(null, tr("Found a game archive"), tr("{arg0} isn't unpacked yet. Tap Unpack below and the app does it for you.", GameFolder.archivesFound[0].name))
        // A download that stopped: offer to continue it.
        resumable != null -> {
            // A resumable download with no URL and no torrent is an archive being unpacked, so its
            // archive has to be present again.
            val continuing = if (resumable.url == null && !resumable.torrent)
                tr("Tap Continue the download. If the archive is gone from the GTA V Port folder, put the same one back there first: files already unpacked aren't unpacked again.")
            else
                tr("Tap Continue the download: it picks up where it stopped instead of starting again.")
            // toInt truncates, so a fraction of 0.437 shows as 43%.
            Triple(false, tr("The download stopped at {arg0}%", (resumable.fraction * 100).toInt()), continuing)
        }

        folderEmpty.value -> Triple(false, tr("Nothing in this app's folder"), tr("The app looked through every folder in the GTA V Port folder and found no game. Put your unpacked game folder, or its .zip or .rar, in there, or choose the folder it's in, then look again."))
        else -> Triple(null, tr("No game files yet"), tr("Use one of the ways below. Whichever you choose, the app checks every file before you play."))
    }

    // One flat list: the status card and every option in the same focusable column.
    MenuList(
        state = listState,
        content = { gameFilesPageItems(running, resumable, currentReport, complete, status, focus, sourceQueue, cancelledByPlayer, triple, host, problem, lastLink, catalog, dropdriveRoute, checking, stack, found, revision, torrentRevision, linkText, folderEmpty, this) },
    )

}
