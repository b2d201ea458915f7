/*
 * Drives the game-files settings page. It checks the game folder off the main thread, listens for
 * install and torrent changes, and turns the combined state into a status card plus a list of ways
 * to get the files. Every source button ends in startInstall, which records the link tried,
 * whether it came from the catalog's primary source and by which route, then passes a
 * GameInstall.Source to GameInstall.start. When GameInstall reports Finished, an effect in
 * GameFilesPage clears the failure memory, routes through dropdriveFailed, opens the link in an
 * in-app browser, tries the next queued mirror or shows the error. The shared state is remembered
 * MutableState created in GameFilesPage and passed by reference to the helpers, which write it
 * from clicks, effects or background threads through host.runOnMain.
 */
package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The free-space figure is a fixed 45,000,000,000 bytes formatted by GameFiles.size, not a
 * measured value, so the text stays the same whatever the archive's real size.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.GameFilesSizeFooter() {
    MenuFooter(
        tr(
            "Paste a direct link to your game archive (zip or rar): the app downloads it, unpacks it as it goes, checks every file and deletes the archive. It needs about {arg0} free, not double. Keep the app open while it works.",
            GameFiles.size(45_000_000_000L),
        ) + "\n\n" + tr(
            "A download page where you tap Download first works too: it opens here in a browser, and the app takes the download over.",
        ),
    )
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.GameFilesFolderFooter() {
    MenuFooter(
        tr(
            "Put your unpacked game folder, or the .zip or .rar it came in, into the AlreVo folder on your phone's storage (next to Download). When you come back, the app finds it by itself and unpacks an archive for you.",
        ),
    )
}

/**
 * Shown near the end of the folder section, after the choose-a-folder row.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.GameFilesSearchFooter() {
    MenuFooter(
        tr(
            "Somewhere else? Choose any folder above it, even the phone's storage itself, and the app searches everything inside. Folders outside the GTA V Port folder need All files access.",
        ),
    )
}

/**
 * Settings keys for the dropdrive failure memory. Both are cleared when a
 * download finishes without an error.
 */
private const val DROPDRIVE_FAILURES = "gameFilesDropdriveFailures"
/**
 * Boolean flag: true when the last install started from the primary source's download page with
 * browser headers. continueItem reads it to restart through the full catalog list rather than a
 * saved link.
 */
private const val FROM_DROPDRIVE_PAGE = "gameFilesFromDropdrivePage"
/**
 * Failure count at which dropdriveFailed switches to the direct link. With 2, the first page
 * failure is only counted and the second takes the direct link.
 */
private const val HOTLINK_AFTER = 2

/**
 * The game-files page: checks the game files, shows their status and the
 * ways to get them, and moves on to the next source when a download fails.
 * The game folder itself lives in [GameFolder].
 */
@Composable
internal fun GameFilesPage(host: SettingsHost, stack: PanelStack) {
    // A page-local focus with an empty callback. Every row here shares it, so focus ids such as
    // "cancel", "continue" and "mirror:id" must all be distinct.
    val focus = remember { MenuFocus {} }

    // Bumping the revision reruns the LaunchedEffect below that checks the
    // game files, so "look again" is an edit, not a new path.
    val revision = remember { mutableIntStateOf(0) }
    // Starts true, so the first frame shows the checking card rather than a brief "No game files
    // yet" before the check effect runs.
    val checking = remember { mutableStateOf(true) }
    // Both this and found below are written together by refreshGameFolderState during each check,
    // and read to build the status card and decide which rows appear.
    val report = remember { mutableStateOf<GameFiles.Report?>(null) }
    val found = remember { mutableStateOf(false) }

    // Set to true only by lookAgain, and nothing on this page sets it back to false. It changes
    // the empty-state text to say the app folder was searched.
    val folderEmpty = remember { mutableStateOf(false) }

    // Title and message of the error card.
    val problem = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Created outside MenuList, so the scroll position survives the list being rebuilt.
    val listState = rememberLazyListState()
    // Starts from the current GameInstall.state and is kept current by the onInstall listener
    // below. Keying the finish effect on its value is what makes that effect run when a download
    // ends.
    val install = remember { mutableStateOf(GameInstall.state) }

    // Bumped whenever the torrent manager reports a change, so the page
    // recomposes with its new state.
    val torrentRevision = remember { mutableIntStateOf(0) }

    // Seeded with the compiled-in list, so the page lists the game files from
    // the first frame; the fetched catalog replaces it as it lands.
    val catalog = remember { mutableStateOf(GameFileCatalog.fallback) }
    // Text of the paste-a-link field. LinkField writes it, and both the field's submit and
    // ContinueItem pass the current text to useLink.
    val linkText = remember { mutableStateOf("") }

    // The mirrors still to try for this download, front to back.
    val sourceQueue = remember { mutableStateOf<List<GameFileCatalog.Source>>(emptyList()) }

    // The archive URL the player was last pointed at.
    val lastLink = remember { mutableStateOf<String?>(null) }

    // How the primary source is being fetched: "page" for a link that came with browser headers,
    // "hotlink" for its direct link, null for any other source. startInstall sets it, and the
    // finish effect only calls dropdriveFailed for "page".
    val dropdriveRoute = remember { mutableStateOf<String?>(null) }

    // Cancelling isn't a failure: a cancelled download doesn't count against dropdrive.
    val cancelledByPlayer = remember { mutableStateOf(false) }

    // Keyed on Unit, so the catalog is fetched once each time the page is entered. Until the fetch
    // returns, the fallback catalog stays in place and the rows built from it still work.
    LaunchedEffect(Unit) {
        // The fetch is IO, so it runs off the main thread.
        catalog.value = withContext(Dispatchers.IO) { GameFileCatalog.fetch() }
        // Runs after the assignment, so PatchManager gets the fetched catalog's patches rather
        // than the fallback's.
        PatchManager.remember(catalog.value.patches)
    }

    DisposableEffect(Unit) {
        // GameInstall and TorrentManager outlive this page, so their listeners
        // are removed when it leaves.
        val onInstall: () -> Unit = { install.value = GameInstall.state }
        // Only the count matters. The sharing row reads it, divided by 5, as part of its list key.
        val onTorrent: () -> Unit = { torrentRevision.intValue++ }
        GameInstall.changed.add(onInstall)
        TorrentManager.changed.add(onTorrent)
        // Given the same two lambda objects that were added above, as the effect's disposal
        // result.
        ListenerDisposable(onInstall, onTorrent)
    }

    // Checks the game files whenever the revision changes.
    val revisionValue = revision.intValue
    LaunchedEffect(revisionValue) {
        checking.value = true

        // Off the main thread: checking thousands of files would freeze the UI.
        withContext(Dispatchers.IO) { refreshGameFolderState(found, report) }

        // Cleared only after the IO work returns. If a new revision cancels this run first, the
        // new run sets it true again anyway.
        checking.value = false
        // Tells the host after every check, so that screens outside this page can react to the new
        // state of the game files.
        host.gameFilesChanged()
    }

    val installState = install.value

    // What a finished download means: clear the failure memory on success,
    // hand a failed dropdrive page back, open a web page that came instead of
    // a file, move on to the next mirror, or show the error.
    LaunchedEffect(installState) {
        // Only a Finished state goes on. GameInstall.acknowledge() is called before any branch, so
        // it also runs on each early return below.
        val state = install.value as? GameInstall.State.Finished ?: return@LaunchedEffect
        GameInstall.acknowledge()

        val error = state.error
        // The primary source followed by the mirrors. It is used below only to find which catalog
        // source a failed link belonged to.
        val sources = listOf(catalog.value.primary) + catalog.value.mirrors

        if (error == null) {
            GameSettings.defaults.set(DROPDRIVE_FAILURES, null)
            GameSettings.defaults.set(FROM_DROPDRIVE_PAGE, false)
        }

        // The dropdrive page route gets first say on a real failure. When
        // dropdriveFailed returns true it has handled the error, and nothing below
        // runs. When it returns false, the error falls through to the usual handling.
        if (error != null && error.kind != "cancelled" &&
            !cancelledByPlayer.value && dropdriveRoute.value == "page" &&
            dropdriveFailed(
                host, catalog, problem, lastLink, cancelledByPlayer, dropdriveRoute,
                "the download stopped: " + error.message,
            )
        ) return@LaunchedEffect

        // Success and cancellation both end the mirror chain and rerun the folder check without
        // setting an error card. A cancel from cancelItem has already emptied the queue, and this
        // empties it again.
        if (error == null || error.kind == "cancelled") {
            sourceQueue.value = emptyList()
            revision.intValue = revision.intValue + 1
            return@LaunchedEffect
        }

        // The link served a web page instead of a file: open it in the browser.
        val notAFile = error.kind == "webPageNotFile"
        val failedLink = lastLink.value
        // Matches only when lastLink is exactly a catalog source's url. A pasted link or a browser
        // download url gives a null source, so its id passed on is null too.
        val failedSource = sources.firstOrNull { lastLink.value == it.url }
        // A web-page error with no recorded lastLink, as after an archive or torrent source, skips
        // the browser and falls through to the mirror or error handling.
        if (notAFile && failedLink != null) {
            openBrowser(stack, host, catalog, problem, lastLink, cancelledByPlayer, dropdriveRoute, failedLink, failedSource?.id)
            return@LaunchedEffect
        }

        // Try the next mirror, except for the space errors: another mirror of
        // the same file doesn't make it fit.
        val tryNextMirror = sourceQueue.value.isNotEmpty() &&
            error.kind !in setOf("notEnoughSpace", "outOfSpace")
        // Example: after a failure with [b, c] queued, b starts and the queue becomes [c]. When c
        // fails with the queue empty, the error card below shows.
        if (tryNextMirror) {
            nextSource(sourceQueue, problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, sourceQueue.value)
            return@LaunchedEffect
        }

        // Out of mirrors: the error shows.
        problem.value = Pair(tr("Couldn't get the game files"), error.message ?: "")
        // The problem card stays up through this recheck, because the check itself never clears
        // problem. Only a new attempt, lookAgain, an accepted picked folder or an accepted server
        // clears it.
        revision.intValue = revision.intValue + 1
    }

    val running = installState as? GameInstall.State.Running

    // A stopped download that can be continued; only looked up while no game
    // is found, nothing is running and no check is in progress.
    val resumable = if (running == null
        && !found.value && !checking.value
    ) GameInstall.resumable() else null

    val currentReport = report.value
    // A found folder counts as complete when there is no report, when the report is complete, or
    // when the player has already accepted some problem files. isComplete != false is true both
    // for a null report and for true.
    val complete = found.value && (currentReport?.isComplete != false || GameFolder.acceptedProblemCount > 0)
    // Index into the stage texts and StepChips: 0 get, 1 downloading, 2 ready. A running install
    // wins over a complete folder.
    val status = when {
        running != null -> 1
        complete -> 2
        else -> 0
    }

    // (state, title, message) of the status card: true is ready, false is a
    // problem, null is neither.
    val triple = when {
        // Branch order is priority. Checking hides everything else, then an error card, then the
        // found cases. Only with no game found do the access, streaming, archive, resumable and
        // empty-folder messages apply.
        checking.value -> Triple(null, tr("Checking your game files…"), "")
        problem.value != null -> {
            val p = problem.value!!
            Triple(false, p.first, p.second)
        }
        found.value && currentReport != null && currentReport.isComplete -> {
            // Says where it found the files.
            val where = if (GameFolder.inAppFolder) tr("\"{arg0}\" in the GTA V Port folder: all {arg1} game files checked ({arg2}).", GameFolder.name, currentReport.fileCount, GameFiles.size(currentReport.totalBytes)) else tr("\"{arg0}\" on this phone: all {arg1} game files checked ({arg2}).", GameFolder.name, currentReport.fileCount, GameFiles.size(currentReport.totalBytes))
            Triple(true, tr("Ready to play"), where)
        }

        // A found folder with an incomplete report still counts as ready (true). Its title gives
        // the problem count and its text starts with the play-anyway note.
        found.value && currentReport != null -> Triple(true, readyWithProblems(currentReport.problems.size), tr("You chose to play anyway. ") + currentReport.explanation.second)
        // A found folder with no report at all: ready, naming only the folder.
        found.value -> Triple(true, tr("Ready to play"), tr("\"{arg0}\" on this phone.", GameFolder.name))
        // A report without a found folder: the report's explanation pair gives both the title and,
        // after a fixed lead-in, the detail.
        currentReport != null -> Triple(false, currentReport.explanation.first, tr("Found a game folder in GTA V Port, but it can't be used yet. ") + currentReport.explanation.second)
        // Names the path of the folder that needs All files access, and offers moving the game as
        // the other way.
        GameFolder.needsAccess != null -> Triple(false, tr("Allow All files access"), tr("Your game is in {arg0}, which the app can only read with Android's All files access. Allow it, or move the game into the GTA V Port folder.", GameFolder.needsAccess!!.path))

        // With an asset server there is nothing to download: the game reads its files from there.
        GameSettings.assetServer.isNotEmpty() -> Triple(true, tr("Streaming from your server"), tr("{arg0} answers with the game's file list. The game reads its files from there while you play.", GameSettings.assetServer))
        // Only the first archive found is named here. Every archive still gets its own Unpack row
        // in the sources section.
        GameFolder.archivesFound.isNotEmpty() -> Triple(null, tr("Found a game archive"), tr("{arg0} isn't unpacked yet. Tap Unpack below and the app does it for you.", GameFolder.archivesFound[0].name))
        // A download that stopped: offer to continue it.
        resumable != null -> {
            // An archive resume, with no url and no torrent, may need the archive put back first.
            // Link and torrent resumes just carry on.
            val continuing = if (resumable.url == null && !resumable.torrent)
                tr("Tap Continue the download. If the archive is gone from the GTA V Port folder, put the same one back there first: files already unpacked aren't unpacked again.")
            else
                tr("Tap Continue the download: it picks up where it stopped instead of starting again.")
            // fraction runs from 0 to 1 and is truncated: 0.437 shows as 43%.
            Triple(false, tr("The download stopped at {arg0}%", (resumable.fraction * 100).toInt()), continuing)
        }

        // Shown after lookAgain when nothing earlier in this list applies.
        folderEmpty.value -> Triple(false, tr("Nothing in this app's folder"), tr("The app looked through every folder in the GTA V Port folder and found no game. Put your unpacked game folder, or its .zip or .rar, in there, or choose the folder it's in, then look again."))
        else -> Triple(null, tr("No game files yet"), tr("Use one of the ways below. Whichever you choose, the app checks every file before you play."))
    }

    // One flat list: the status card and every option in the same focusable column.
    MenuList(
        state = listState,
        content = { gameFilesPageItems(running, resumable, currentReport, complete, status, focus, sourceQueue, cancelledByPlayer, triple, host, problem, lastLink, catalog, dropdriveRoute, checking, stack, found, revision, torrentRevision, linkText, folderEmpty) },
    )

}

/** The rows of the game files menu: steps, progress, status and the ways to get the files. */
private fun LazyListScope.gameFilesPageItems(
    running: GameInstall.State.Running?,
    resumable: GameInstall.Resumable?,
    report: GameFiles.Report?,
    filesReady: Boolean,
    step: Int,
    focus: MenuFocus,
    sourceQueue: MutableState<List<GameFileCatalog.Source>>,
    cancelledByPlayer: MutableState<Boolean>,
    gate: Triple<Boolean?, String, String>,
    host: SettingsHost,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
    checking: MutableState<Boolean>,
    stack: PanelStack,
    found: MutableState<Boolean>,
    revision: MutableIntState,
    torrentRevision: MutableIntState,
    linkText: MutableState<String>,
    folderEmpty: MutableState<Boolean>,
) {
    // The order of items here is also the pad's focus order: steps, stage text, then progress and
    // cancel or the status card, resume, details, play anyway, sharing, sources, folder actions,
    // forget.
    item(key = "steps") {
        StepChips(step)
    }
    item(key = "stage") {
        // step picks one of the three pairs. GameFilesPage only ever passes 0, 1 or 2, so the
        // index stays in range.
        val (title, text) = listOf(
            tr("Get the game files") to
                tr("Choose a source. Five Star Port downloads and sets up the files for you."),
            tr("Downloading and setting up") to
                tr("You can leave this screen. Progress stays on the main menu while the app is open."),
            tr("All set") to
                tr("The game files are in place. Return to the main menu and start playing."),
        )[step]
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Label(MenuStyle.caps(title), MenuStyle.heading(28f), maxLines = 2)
            Label(text, MenuStyle.body(15f, MenuStyle.dimText), maxLines = 4)
        }
    }
    // Progress and cancel are separate keyed items, but both appear only while an install is
    // running.
    if (running != null) {
        item(key = "progress") {
            Column(
                modifier = Modifier.fillMaxWidth().background(MenuStyle.row).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Label(MenuStyle.caps(running.update.title), MenuStyle.heading(20f), maxLines = 2)
                // A null fraction draws no bar at all. The title and detail still show.
                running.update.fraction?.let { fraction ->
                    // Progress bar: a dim track with the done part drawn over it.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(6.dp).background(Color(1f, 1f, 1f, 0.2f)),
                    ) {
                        // coerceIn keeps the fill inside the track: 1.2 fills it and -0.1 leaves
                        // it empty.
                        Box(
                            modifier = Modifier.fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                                .height(6.dp)
                                .background(MenuStyle.selected),
                        )
                    }
                }
                if (running.update.detail.isNotEmpty()) {
                    Label(running.update.detail, MenuStyle.body(13f, MenuStyle.dimText), maxLines = 6)
                }
            }
        }
    }
    if (running != null) {
        item(key = "cancel") {
            cancelItem(focus, sourceQueue, cancelledByPlayer)
        }
    }
    // The status card is hidden while an install runs, so gate is only drawn when running is null.
    if (running == null) {
        item(key = "status") {
            val (ok, title, detail) = gate
            Row(
                modifier = Modifier.fillMaxWidth().background(MenuStyle.row),
            ) {
                // ok is the card's three-way state. false adds a 4dp problem-colored stripe and
                // the warning glyph, true shows the check mark, and null shows the ellipsis in the
                // dim color.
                if (ok == false) {
                    Box(Modifier.width(4.dp).height(64.dp).background(MenuStyle.problem))
                }
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Label(
                        if (ok == true) "\u2713" else if (ok == false) "\u26a0" else "\u2026",
                        MenuStyle.heading(
                            22f,
                            if (ok == false) MenuStyle.problem
                            else if (ok == true) MenuStyle.text
                            else MenuStyle.dimText,
                        ),
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Label(MenuStyle.caps(title), MenuStyle.heading(19f), maxLines = 3)
                        if (detail.isNotEmpty()) {
                            Label(detail, MenuStyle.body(14f, MenuStyle.dimText), maxLines = 14)
                        }
                    }
                }
            }
        }
    }
    if (resumable != null) {
        item(key = "continue") {
            continueItem(focus, resumable, host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, sourceQueue)
        }
    }
    // Details appear only for an incomplete report and are hidden while the files are being
    // checked.
    if (!checking.value && report != null && !report.isComplete) {
        item(key = "details") {
            detailsItem(focus, stack, report, host)
        }
    }
    // Playing anyway is not offered once a game folder has been found, and
    // GameFolder.playAnywayAllowed decides it for this report.
    if (!checking.value && !found.value && report != null &&
        GameFolder.playAnywayAllowed(report)
    ) {
        item(key = "anyway") {
            playAnywayItem(focus, report, host, problem, revision)
        }
    }
    if (TorrentManager.isAvailable && running == null) {
        // The key changes with the tick so the summary refreshes now and then.
        item(key = "sharing:" + torrentRevision.intValue / 5) {
            // The toggle lambda is remembered inside the item, so it keeps its identity while the
            // key stays the same.
            MenuToggleRow(
                focus,
                "sharing",
                tr("Share the game files"),
                null,
                TorrentManager.sharingEnabled,
                TorrentManager.sharingSummary,
                remember { { enabled: Boolean -> TorrentManager.sharingEnabled = enabled } },
            )
        }
    }
    // The sources appear when the files are not ready, or while they are being checked, and only
    // while nothing is running.
    if ((!filesReady || checking.value) && running == null) {
        // The section reads catalog.value, so when the fetched catalog lands, the primary's name
        // and the mirror rows switch over on the next composition.
        menuHeader(tr("Recommended source"))
        item(key = "dropdrive") {
            dropdriveItem(focus, host, catalog, sourceQueue, problem, lastLink, cancelledByPlayer, dropdriveRoute)
        }
        menuHeader(tr("Other download options"))
        // One row per catalog mirror, keyed by the mirror's id, so ids must be unique within the
        // catalog.
        for (source in catalog.value.mirrors) {
            item(key = "mirror:" + source.id) {
                MirrorItem(focus, source, host, catalog, sourceQueue, problem, lastLink, cancelledByPlayer, dropdriveRoute)
            }
        }
        if (TorrentManager.isAvailable) {
            item(key = "torrent") {
                TorrentItem(focus, host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute)
            }
        }
        // The footer text depends only on whether the catalog lists any mirrors.
        item {
            MenuFooter(
                if (catalog.value.mirrors.isEmpty())
                    tr("Alternate links will appear here when added on alrevo.site.")
                else
                    tr("If Dropdrive is unavailable, the app tries each alternate link in order and checks the files before keeping them."),
            )
        }
        menuHeader(tr("From a link"))
        item(key = "link") {
            LinkField(host, linkText, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, checking, revision)
        }
        item(key = "linkGo") {
            ContinueItem(focus, host, linkText, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, checking, revision)
        }
        item {
            MenuFooter(tr("Paste a link to the game files and the app downloads and checks them."))
        }
        menuHeader(tr("Put the game in the GTA V Port folder"))
        item(key = "folderNote") {
            MenuFooter(tr("Copy the game files into the GTA V Port folder, then let the app check them."))
        }
        // Each archive that GameFolder found gets its own Unpack row, keyed by its full path.
        for (file: File in GameFolder.archivesFound) {
            item(key = "archive:" + file.path) {
                ArchiveItem(focus, file, host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute)
            }
        }
        item(key = "guide") {
            GuideItem(focus, stack, host, folderEmpty, problem, revision)
        }
        item(key = "look") {
            LookForItem(focus, folderEmpty, problem, revision)
        }
        item(key = "choose") {
            ChooseFolderItem(focus, host, problem, checking, revision)
        }
        item { GameFilesSearchFooter() }
        item {
            MenuFooter(tr("The app checks the folder again when you come back to this screen."))
        }
    }
    // Offered only when a folder was found and GameFolder says it was picked. forgetItem drops the
    // pick and looks again in the app folder.
    if (found.value && GameFolder.isPicked) {
        item(key = "forget") {
            forgetItem(focus, folderEmpty, problem, revision)
        }
    }
}

// Counts failed tries of Dropdrive's page. From the second failure in a row it gets the file through
// Dropdrive's direct link instead, at once or after asking the user.
fun dropdriveFailed(
    host: SettingsHost,
    catalog: MutableState<GameFileCatalog>,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    dropdriveRoute: MutableState<String?>,
    reason: String,
    asking: Boolean = false,
): Boolean {
    // Adds this failure to the stored count. The count is missing after a success or after another
    // source cleared it, so the first failure gives 1.
    val fails = (GameSettings.defaults.intOrNull(DROPDRIVE_FAILURES) ?: 0) + 1
    GameFolder.log("Game files: Dropdrive page try failed ($reason), $fails in a row")
    val link = catalog.value.primary.directLink
    // Below the threshold, or when the catalog has no direct link, the count is saved and false
    // sends the caller on to its normal error handling. Example: the first failure stores 1 and
    // returns false.
    if (fails < HOTLINK_AFTER || link == null) {
        GameSettings.defaults.set(DROPDRIVE_FAILURES, fails)
        return false
    }
    // Clears the count before starting. startInstall marks this attempt "hotlink" because the url
    // equals directLink, so its own failure goes to mirrors or the error card, not back here.
    fun takeTheLink() {
        GameSettings.defaults.set(DROPDRIVE_FAILURES, null)
        GameFolder.log("Game files: getting Dropdrive's file through its hotlink")
        startInstall(
            host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute,
            GameInstall.Source.Link(link, sourceID = catalog.value.primary.id)
        )
    }
    // The finish effect calls with asking false. The direct link starts at once, and true tells
    // the effect the failure is handled.
    if (!asking) {
        takeTheLink()
        return true
    }
    // When asking, the count is stored before the alert, so Not now leaves it at or above the
    // threshold and the next page failure takes the direct link straight away.
    GameSettings.defaults.set(DROPDRIVE_FAILURES, fails)
    host.alert(
        MenuAlert(
            tr("Get the file directly?"),
            tr("Dropdrive's page didn't start the download. The app can get the same file through Dropdrive's direct link instead."),
            listOf(tr("Not now") to {}, tr("Get it directly") to ::takeTheLink),
        )
    )
    return true
}

@Composable
private fun MirrorItem(
    focus: MenuFocus,
    source: GameFileCatalog.Source,
    host: SettingsHost,
    catalog: MutableState<GameFileCatalog>,
    sourceQueue: MutableState<List<GameFileCatalog.Source>>,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    dropdriveRoute: MutableState<String?>,
) {
    MenuRow(
        focus, "mirror:${source.id}",
        tr("Download from {arg0}", source.name), null,
        tone = Tone.ACTION,
        // Try this mirror first, then the ones listed after it.
        onClick = { nextSource(sourceQueue, problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, catalog.value.mirrors.dropWhile { it.id != source.id }) },
    )
}

@Composable
private fun TorrentItem(
    focus: MenuFocus,
    host: SettingsHost,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
) {
    // Nothing starts until the player confirms in the alert. Cancel only closes it.
    MenuRow(
        focus, "torrent",
        tr("Download with Torrent"), null,
        tone = Tone.ACTION,
        onClick = {
            host.alert(MenuAlert(
                tr("Download with Torrent?"),
                tr("The game files (about 21 GB) come from other players who share them. " +
                    "It works on any network, so use Wi-Fi unless you have unlimited data. " +
                    "While the app is open, your phone shares the files back on Wi-Fi; " +
                    "you can turn that off under Share the game files."),
                listOf(
                    tr("Cancel") to {},
                    tr("Download") to { startInstall(host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, GameInstall.Source.Torrent) },
                ),
            ))
        },
    )
}

@Composable
private fun LinkField(
    host: SettingsHost,
    linkText: MutableState<String>,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
    checking: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // The first lambda stores each edit. The second runs useLink on linkText.value as it is when
    // it fires.
    MenuTextField(
        linkText.value,
        "https://…",
        false,
        { linkText.value = it },
        { useLink(problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, checking, revision, linkText.value) },
    )
}

@Composable
private fun ContinueItem(
    focus: MenuFocus,
    host: SettingsHost,
    linkText: MutableState<String>,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
    checking: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // Disabled for blank text. useLink also trims its input and ignores an empty result.
    MenuRow(
        focus, "linkGo",
        tr("Continue"), null,
        tone = Tone.ACTION,
        enabled = linkText.value.isNotBlank(),
        onClick = { useLink(problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, checking, revision, linkText.value) },
    )
}

@Composable
private fun ArchiveItem(
    focus: MenuFocus,
    file: File,
    host: SettingsHost,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
) {
    // inPlace is a path-prefix test. An archive under the app folder gives true, and one in
    // Download gives false.
    MenuRow(
        focus, "archive:${file.path}",
        tr("Unpack {arg0} ({arg1})", file.name, GameFiles.size(file.length())), null,
        tone = Tone.ACTION,
        onClick = {
            val inPlace = file.path.startsWith(GameFolder.appFolder.path)
            startInstall(host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, GameInstall.Source.Archive(file, inPlace))
        },
    )
}

@Composable
private fun GuideItem(
    focus: MenuFocus,
    stack: PanelStack,
    host: SettingsHost,
    folderEmpty: MutableState<Boolean>,
    problem: MutableState<Pair<String, String>?>,
    revision: MutableIntState,
) {
    MenuRow(
        focus, "guide",
        tr("Show me how"), null,
        onClick = { pushGuidePanel(stack, host, folderEmpty, problem, revision) },
        chevron = true,
    )
}

/**
 * The guide's finish callback pops the guide first, then runs lookAgain, so the page underneath
 * rechecks the folder.
 */
private fun pushGuidePanel(
    stack: PanelStack,
    host: SettingsHost,
    folderEmpty: MutableState<Boolean>,
    problem: MutableState<Pair<String, String>?>,
    revision: MutableIntState,
) {
    stack.push(PanelPage(title = tr("How to add the game")) {
        AddGameGuidePage(host) {
            stack.pop()
            lookAgain(folderEmpty, problem, revision)
        }
    })
}

@Composable
private fun LookForItem(
    focus: MenuFocus,
    folderEmpty: MutableState<Boolean>,
    problem: MutableState<Pair<String, String>?>,
    revision: MutableIntState,
) {
    MenuRow(
        focus, "look",
        tr("Look for the game"), null,
        tone = Tone.ACTION,
        onClick = { lookAgain(folderEmpty, problem, revision) },
    )
}

@Composable
private fun ChooseFolderItem(
    focus: MenuFocus,
    host: SettingsHost,
    problem: MutableState<Pair<String, String>?>,
    checking: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // Without All files access the row only explains and, on OK, asks for access. The folder
    // picker opens only once access is held. GameFolder.pickedPath turns the uri into a File, and
    // picked handles a null result.
    MenuRow(
        focus, "choose",
        tr("Choose a folder…"), null,
        tone = Tone.ACTION,
        onClick = {
            if (!GameFolder.allFilesAccess) {
                host.alert(MenuAlert(
                    tr("Game files"),
                    tr("Allow All files access for Five Star Port, so the game can read your game folder where it is."),
                    listOf(
                        tr("Cancel") to {},
                        tr("OK") to { host.askForFilesAccess() },
                    ),
                ))
            } else host.pickFolder { uri -> picked(problem, checking, host, revision, GameFolder.pickedPath(uri)) }
        },
    )
}

/** Downloads from the catalog's primary source, falling back to its mirrors in order. */
@Composable
private fun dropdriveItem(focus: MenuFocus, host: SettingsHost, catalog: MutableState<GameFileCatalog>, sourceQueue: MutableState<List<GameFileCatalog.Source>>, problem: MutableState<Pair<String, String>?>, lastLink: MutableState<String?>, cancelledByPlayer: MutableState<Boolean>, dropdriveRoute: MutableState<String?>) {
    // Queues the primary source first and every mirror after it. nextSource starts the first and
    // keeps the rest for the finish effect.
    MenuRow(focus, "dropdrive", tr("Download from {arg0}", catalog.value.primary.name), subtitle = tr("The app downloads, unpacks and checks every file for you."), tone = Tone.ACTION, onClick = {
        nextSource(sourceQueue, problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, listOf(catalog.value.primary) + catalog.value.mirrors)
    })
}

/** Opens a panel listing every problem in the report. */
@Composable
private fun detailsItem(focus: MenuFocus, stack: PanelStack, report: GameFiles.Report, host: SettingsHost) {
    MenuRow(focus, "details", tr("Show every problem"), chevron = true, onClick = {
        showProblems(stack, report, host)
    })
}

/**
 * The panel title carries the problem count, and the page gets the same report object.
 */
private fun showProblems(stack: PanelStack, report: GameFiles.Report, host: SettingsHost) {
    stack.push(PanelPage(title = tr("{arg0} problems", report.problems.size)) { _ -> ProblemsPage(host, report) })
}

/** Asks for confirmation, then accepts the folder despite its problem files. */
@Composable
private fun playAnywayItem(focus: MenuFocus, report: GameFiles.Report, host: SettingsHost, problem: MutableState<Pair<String, String>?>, revision: MutableIntState) {
    MenuRow(focus, "anyway", tr("Play anyway"), tone = Tone.WARNING, onClick = {
        val count = report.problems.size
        host.alert(MenuAlert(
            title = if (count == 1) tr("Play with 1 problem file?") else tr("Play with {arg0} problem files?", count),
            message = tr("The game starts, but it may crash or show missing things wherever it needs those files. Fixing the folder (unpacking again) is the real cure."),
            buttons = listOf(
                tr("Cancel") to {},
                tr("Play anyway") to {
                    // GameFolder.playAnyway runs on a plain thread. On the main thread, a refusal
                    // sets the error card, and the revision bump reruns the check in either case.
                    Thread {
                        val accepted = GameFolder.playAnyway(report)
                        host.runOnMain {
                            if (!accepted) problem.value = tr("Couldn't use that folder") to tr("Try choosing it again.")
                            revision.intValue++
                        }
                    }.start()
                }
            )
        ))
    })
}

/** Resumes an interrupted install from the torrent, the catalog sources, the saved link or the archive found in the folder. */
@Composable
private fun continueItem(focus: MenuFocus, resumable: GameInstall.Resumable, host: SettingsHost, problem: MutableState<Pair<String, String>?>, lastLink: MutableState<String?>, cancelledByPlayer: MutableState<Boolean>, catalog: MutableState<GameFileCatalog>, dropdriveRoute: MutableState<String?>, sourceQueue: MutableState<List<GameFileCatalog.Source>>) {
    // Precedence: a torrent resume, then the stored flag that the last install came from the
    // primary's page, then a saved url, then an archive whose name matches. A page-started
    // download restarts through nextSource with the primary and every mirror, not from its saved
    // url.
    MenuRow(focus, "continue", tr("Continue the download"), tone = Tone.ACTION, onClick = {
        val file = resumable.archive?.let { name -> GameFolder.archivesFound.firstOrNull { it.name == name } }
        when {
            resumable.torrent -> startInstall(host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, GameInstall.Source.Torrent)
            GameSettings.defaults.bool(FROM_DROPDRIVE_PAGE) ->
                nextSource(sourceQueue, problem, host, lastLink, cancelledByPlayer, catalog, dropdriveRoute, listOf(catalog.value.primary) + catalog.value.mirrors)
            resumable.url != null ->
                startInstall(host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, GameInstall.Source.Link(resumable.url))
            file != null -> startInstall(host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, GameInstall.Source.Archive(file, file.path.startsWith(GameFolder.appFolder.path)))
            else -> problem.value = tr("The archive isn't in the GTA V Port folder") to tr("Tap Continue the download. If the archive is gone from the GTA V Port folder, put the same one back there first: files already unpacked aren't unpacked again.")
        }
    })
}

@Composable
private fun cancelItem(focus: MenuFocus, sourceQueue: MutableState<List<GameFileCatalog.Source>>, cancelledByPlayer: MutableState<Boolean>) {
    // The queue is emptied and cancelledByPlayer set before GameInstall.cancel(). When the
    // Finished state arrives, the effect then neither tries a mirror nor counts a failure against
    // the primary page.
    MenuRow(focus, "cancel", tr("Cancel"), tone = Tone.PROBLEM, onClick = {
        sourceQueue.value = emptyList()
        cancelledByPlayer.value = true
        GameInstall.cancel()
    })
}

@Composable
private fun forgetItem(focus: MenuFocus, folderEmpty: MutableState<Boolean>, problem: MutableState<Pair<String, String>?>, revision: MutableIntState) {
    MenuRow(focus, "forget", tr("Use the GTA V Port folder instead"), tone = Tone.ACTION, onClick = {
        GameFolder.forgetPicked()
        lookAgain(folderEmpty, problem, revision)
    })
}

/**
 * Sets folderEmpty so that, if the recheck still finds no game, the card says the app folder was
 * searched. Clearing problem lets the new result show instead of an old error.
 */
private fun lookAgain(folderEmpty: MutableState<Boolean>, problem: MutableState<Pair<String, String>?>, revision: MutableIntState) {
    folderEmpty.value = true
    problem.value = null
    revision.intValue++
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReport(state: MutableState<GameFiles.Report>): GameFiles.Report {
    return state.value
}

internal fun setReport(state: MutableState<GameFiles.Report>, report: GameFiles.Report) {
    state.value = report
}

/** Starts an install from the first source in the list, keeping the rest queued for the next attempt. */
private fun nextSource(sourceQueue: MutableState<List<GameFileCatalog.Source>>, problem: MutableState<Pair<String, String>?>, host: SettingsHost, lastLink: MutableState<String?>, cancelledByPlayer: MutableState<Boolean>, catalog: MutableState<GameFileCatalog>, dropdriveRoute: MutableState<String?>, list: List<GameFileCatalog.Source>) {
    // An empty list ends the chain with the "links unavailable" card. Example: [primary, m1, m2]
    // starts primary and queues [m1, m2].
    val source = list.firstOrNull()
    if (source == null) {
        sourceQueue.value = emptyList()
        problem.value = tr("Download links unavailable") to tr("Every listed source failed. Please try again later.")
        return
    }
    sourceQueue.value = list.drop(1)
    GameFolder.log("Game files: trying source " + source.id)
    // Catalog sources go out as plain links tagged with their source id. startInstall compares
    // that id with the primary's.
    startInstall(host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute, GameInstall.Source.Link(source.url, sourceID = source.id))
}

/**
 * Pushes a panel whose content is the composable overload below. The panel's own stack is passed
 * in, so a started download can pop it.
 */
private fun openBrowser(stack: PanelStack, host: SettingsHost, catalog: MutableState<GameFileCatalog>, problem: MutableState<Pair<String, String>?>, lastLink: MutableState<String?>, cancelledByPlayer: MutableState<Boolean>, dropdriveRoute: MutableState<String?>, url: String, sourceID: String?) {
    stack.push(PanelPage(title = tr("Download page")) { innerStack ->
        openBrowser(sourceID, url, problem, catalog, host, lastLink, cancelledByPlayer, dropdriveRoute, innerStack)
    })
}

@Composable
private fun openBrowser(
    sourceID: String?,
    url: String,
    problem: MutableState<Pair<String, String>?>,
    catalog: MutableState<GameFileCatalog>,
    host: SettingsHost,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    dropdriveRoute: MutableState<String?>,
    stack: PanelStack,
) {
    // done runs when the browser page is left with Back. Only for the primary source does it count
    // a failure, with asking set so the player is offered the direct link.
    val done = remember(sourceID, host) {
        {
            if (sourceID == catalog.value.primary.id) {
                dropdriveFailed(
                    host, catalog, problem, lastLink, cancelledByPlayer, dropdriveRoute,
                    "the browser was closed before the download started",
                    true
                )
            }
        }
    }
    DownloadBrowserPage(
        start = url,
        onBack = done,
        onDownload = remember(host, stack, sourceID) {
            { url: String, headers: Map<String, String> ->
                stack.pop()
                // The browser panel is popped before the start. The original sourceID goes with
                // the headers, so a download from the primary's page is marked "page" by
                // startInstall.
                startInstall(
                    host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute,
                    GameInstall.Source.Link(url, headers, sourceID)
                )
            }
        },
    )
}

/**
 * A null file means the uri could not be mapped to a folder. Otherwise the checking card shows at
 * once and the folder is judged on a plain thread.
 */
private fun picked(
    problem: MutableState<Pair<String, String>?>,
    checking: MutableState<Boolean>,
    host: SettingsHost,
    revision: MutableIntState,
    chosen: File?,
) {
    if (chosen == null) {
        problem.value = (tr("The app was not allowed to open that folder.") to ""
        )
        return
    }
    checking.value = true
    Thread { pickedFolder(chosen, host, problem, revision) }.start()
}

// Checks the chosen folder off the main thread and posts the result
// back to it.
private fun pickedFolder(
    chosen: File,
    host: SettingsHost,
    problem: MutableState<Pair<String, String>?>,
    revision: MutableIntState,
) {
    // GameFolder.choose does the blocking work here, off the main thread. Each outcome writes
    // Compose state only inside runOnMain.
    val choice = GameFolder.choose(chosen)
    host.runOnMain {
        // Every outcome sets or clears the error card. The revision bump after the when reruns the
        // check, and that rerun is what sets checking back to false after picked set it true.
        when (choice) {
            is GameFolder.Choice.Accepted ->
                problem.value = null
            is GameFolder.Choice.Incomplete ->
                problem.value = (choice.report.explanation.first to
                            choice.report.explanation.second
                )
            is GameFolder.Choice.ArchivesOnly ->
                problem.value = (tr("Found a game archive") to tr(
                        "{arg0} isn't unpacked yet. Tap Unpack " +
                                "below and the app does it for you.",
                        choice.archives[0].name
                    )
                )
            is GameFolder.Choice.Refused ->
                problem.value = (tr("Couldn't use that folder") to choice.message
                )
        }
        revision.intValue++
    }
}

private fun startInstall(
    host: SettingsHost,
    problem: MutableState<Pair<String, String>?>,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
    source: GameInstall.Source,
) {
    problem.value = null
    // Stop streaming from a game-files server.
    if (GameSettings.assetServer.isNotEmpty()) {
        // Starting a download ends streaming. The server address is emptied and the host told, so
        // the status card's streaming branch no longer applies.
        GameSettings.assetServer = ""
        host.gameFilesChanged()
    }
    val link = source as? GameInstall.Source.Link
    // Archive and torrent sources set lastLink to null, so a later web-page error cannot open a
    // browser for them.
    lastLink.value = link?.url
    // Reset for each attempt, so an earlier cancel does not excuse this attempt's failure.
    cancelledByPlayer.value = false
    // Whether the link comes from the catalog's primary source.
    val fromDropdrive = link?.sourceID == catalog.value.primary.id
    // Examples: the primary's page url with browser headers gives "page", its directLink without
    // headers gives "hotlink", and its normal url or any mirror gives null.
    dropdriveRoute.value = (if (!fromDropdrive) null
        else when {
            link!!.headers.isNotEmpty() -> "page"
            link.url == catalog.value.primary.directLink -> "hotlink"
            else -> null
        }
    )
    // Another source clears the recorded failures.
    if (!fromDropdrive)
        GameSettings.defaults.set(DROPDRIVE_FAILURES, null)
    // Remember whether the files come from the download page.
    val headers = link?.headers
    // This reads dropdriveRoute.value, so it has to run after it is set above. A primary-source link
    // with no headers that isn't the hotlink leaves the stored flag as it was.
    if (link != null && headers != null && headers.isNotEmpty())
        GameSettings.defaults.set(
            FROM_DROPDRIVE_PAGE, dropdriveRoute.value == "page"
        )
    else if (!fromDropdrive || dropdriveRoute.value == "hotlink")
        GameSettings.defaults.set(FROM_DROPDRIVE_PAGE, false)
    // Only the host part of a link reaches the log, never its path or query. A url that cannot be
    // parsed logs "a link" instead.
    GameFolder.log(
        "Game files: installing from " + when (source) {
            is GameInstall.Source.Link -> try {
                URL(source.url).host
            } catch (e: Throwable) {
                "a link"
            }
            is GameInstall.Source.Archive -> source.file.name
            GameInstall.Source.Torrent -> "the torrent"
        }
    )
    // Runs last, after lastLink, cancelledByPlayer and dropdriveRoute are set, because the finish
    // effect reads those together with the state GameInstall reports.
    GameInstall.start(source)
}

private fun useLink(
    problem: MutableState<Pair<String, String>?>,
    host: SettingsHost,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
    checking: MutableState<Boolean>,
    revision: MutableIntState,
    url: String,
) {
    val cleaned = url.trim()
    // Whitespace-only input does nothing and shows no error card.
    if (cleaned.isEmpty()) return
    // Add a scheme when the address has none.
    val link =
        if ("://" in cleaned) cleaned else "https://" + cleaned
    if (!AssetServer.isServerAddress(link)) {
        problem.value = (tr("That isn't a web link") to
                    tr("Paste the full link, starting with https://")
        )
        return
    }
    // The file name is the last path segment before any query, lowercased. A link ending in
    // /Game.Part.R01?t=1 gives game.part.r01.
    val name = link
        .substringBefore('?')
        .substringAfterLast('/')
        .lowercase()
    // Counted as an archive: .zip, .rar, .7z or .001, or a name ending in .z or .r plus two
    // digits, such as .z01 or .r12. These start a download at once.
    val download = listOf(".zip", ".rar", ".7z", ".001")
        .any { name.endsWith(it) } ||
            Regex("[.](z|r)[0-9][0-9]$").containsMatchIn(name)
    if (download) {
        startInstall(
            host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute,
            GameInstall.Source.Link(link)
        )
        return
    }
    // Not an archive link: it may be the address of a game-files
    // server, so ask it which version it serves.
    checking.value = true
    // A trailing slash is dropped, so the stored server address always has the same form.
    val address = link.trimEnd('/')
    // The version lookup runs on a plain thread. A null version leaves confirmed false, and
    // useLinkResult then tries the link as a plain download unless mismatch is set.
    Thread {
        val version = AssetServer.listVersion(address)
        val confirmed = version != null
        val mismatch = AssetServer.otherVersion(version)
        host.runOnMain {
            useLinkResult(
                mismatch, address, version, confirmed,
                host, link, checking, problem, revision,
                lastLink, cancelledByPlayer, catalog, dropdriveRoute,
            )
        }
    }.start()
}

// Acts on the server's reply on the main thread.
private fun useLinkResult(
    mismatch: Boolean,
    address: String,
    version: String?,
    confirmed: Boolean,
    host: SettingsHost,
    link: String,
    checking: MutableState<Boolean>,
    problem: MutableState<Pair<String, String>?>,
    revision: MutableIntState,
    lastLink: MutableState<String?>,
    cancelledByPlayer: MutableState<Boolean>,
    catalog: MutableState<GameFileCatalog>,
    dropdriveRoute: MutableState<String?>,
) {
    // Cleared here because the mismatch and download branches do not rerun the folder check, which
    // is what would otherwise reset it.
    checking.value = false
    when {
        // A mismatch wins over a confirmed version. A server serving another version is refused
        // and nothing is stored.
        mismatch -> {
            GameFolder.log(
                "Game files: $address serves files of another " +
                        "version ($version); not used"
            )
            problem.value = (tr("That server has other game files") to tr(
                    "Its files are for another version of " +
                            "the game, and this app can't play " +
                            "them. Use another server, or get the " +
                            "game files in Game files."
                )
            )
        }
        confirmed -> {
            // Storing the address switches the page to streaming. With no game folder found, the
            // status card then shows the streaming branch.
            GameSettings.assetServer = address
            GameFolder.log(
                "Game files: streaming from your server $address"
            )
            problem.value = null
            // The rest of the game comes down from the server in the background.
            AssetPreloader.start()?.let(AssetPreloader.log)
            host.gameFilesChanged()
            revision.intValue++
        }
        else -> startInstall(
            host, problem, lastLink, cancelledByPlayer, catalog, dropdriveRoute,
            GameInstall.Source.Link(link)
        )
    }
}

/**
 * The report's explanation and every problem, with a row that shares them
 * as a text file.
 */
@Composable
private fun ProblemsPage(host: SettingsHost, report: GameFiles.Report) {
    val focus = remember { MenuFocus {} }
    // The shared file and the on-screen text are the same string: the explanation, a heading, then
    // every detail line.
    val text = report.explanation.second + "\n\n" + tr("Every problem:") + "\n" + report.details
    MenuList {
        item(key = "share") {
            MenuRow(focus, "share", tr("Share"), null, tone = Tone.ACTION, onClick = {
                val f = File(Paths.cache, "game-file-problems.txt").apply {
                    writeText(text)
                }
                host.share(listOf(f), "text/plain")
            })
        }
        item {
            Box(
                Modifier.fillMaxWidth().background(MenuStyle.row).padding(14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // maxLines 400 caps how much of a long report shows on screen. The shared file
                // still carries all of it.
                Label(text, MenuStyle.body(13f), maxLines = 400)
            }
        }
    }
}

/** Where the page is in the job, as small numbered steps. */
@Composable
private fun StepChips(selected: Int) {
    val names = listOf(tr("Get"), tr("Set up"), tr("Ready"))
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        names.forEachIndexed { i, name ->
            val active = i == selected
            // Example: selected 1 marks Get done, Set up active and Ready as 3. Selected 2 marks
            // all three done, including the active Ready chip.
            val done = i < selected || (selected == 2 && i == 2)
            // Active wins over done for the text color.
            val fg = when { active -> MenuStyle.selectedText; done -> MenuStyle.text; else -> MenuStyle.dimText }
            Box(
                Modifier.weight(1f)
                    .height(34.dp)
                    .background(if (active) MenuStyle.selected else MenuStyle.row),
                contentAlignment = Alignment.Center,
            ) {
                Label(
                    (if (done) "✓" else "${i + 1}") + "  " + MenuStyle.caps(name),
                    MenuStyle.heading(16f, fg),
                )
            }
        }
    }
}

/** The ready line with the number of problem files. */
internal fun readyWithProblems(count: Int): String = when {
    // The singular wording is used only for exactly 1. Zero and anything above 1 use the counted
    // form.
    count == 1 -> tr("Ready, with 1 problem file")
    else -> tr("Ready, with {arg0} problem files", count)
}
