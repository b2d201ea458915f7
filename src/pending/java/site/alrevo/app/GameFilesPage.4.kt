package site.alrevo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Downloads from the catalog's primary source, falling back to its mirrors in order. */
@Composable
private fun dropdriveItem(focus: MenuFocus, host: SettingsHost, catalog: MutableState<GameFileCatalog>, sources: MutableState<List<GameFileCatalog.Source>>, message: MutableState<Pair<String, String>?>, progressText: MutableState<String>, busy: MutableState<Boolean>, detail: MutableState<String>) {
    // The primary source goes first, then the mirrors in catalog order.
    MenuRow(focus, "dropdrive", tr("Download from {arg0}", readCatalog(catalog).primary.name), subtitle = tr("The app downloads, unpacks and checks every file for you."), tone = Tone.ACTION, onClick = {
        nextSource(sources, message, host, progressText, busy, catalog, detail, listOf(readCatalog(catalog).primary) + readCatalog(catalog).mirrors)
    })
}

/** Opens a panel listing every problem in the report. */
@Composable
private fun detailsItem(focus: MenuFocus, stack: PanelStack, report: GameFiles.Report, host: SettingsHost) {
    MenuRow(focus, "details", tr("Show every problem"), arrow = true, onClick = {
        showProblems(stack, report, host)
    })
}

private fun showProblems(stack: PanelStack, report: GameFiles.Report, host: SettingsHost) {
    stack.push(PanelPage(title = tr("{arg0} problems", report.problems.size)) { _ -> ProblemsPage(host, report) })
}

/** Asks for confirmation, then accepts the folder despite its problem files. */
@Composable
private fun playAnywayItem(focus: MenuFocus, report: GameFiles.Report, host: SettingsHost, message: MutableState<Pair<String, String>?>, retry: MutableIntState) {
    MenuRow(focus, "anyway", tr("Play anyway"), tone = Tone.WARNING, onClick = {
        val count = report.problems.size
        host.alert(MenuAlert(
            title = if (count == 1) tr("Play with 1 problem file?") else tr("Play with {arg0} problem files?", count),
            body = tr("The game starts, but it may crash or show missing things wherever it needs those files. Fixing the folder (unpacking again) is the real cure."),
            actions = listOf(
                tr("Cancel") to {},
                tr("Play anyway") to {
                    // The folder check runs off the main thread, and its result and the state
                    // changes are applied back on the main thread.
                    Thread {
                        val accepted = GameFolder.playAnyway(report)
                        host.runOnMain {
                            if (!accepted) setMessage(message, tr("Couldn't use that folder") to tr("Try choosing it again."))
                            // The retry count goes up even when the folder is refused, so the page
                            // looks at the folder again either way.
                            setRetry(retry, readRetry(retry) + 1)
                        }
                    }.start()
                }
            )
        ))
    })
}

/** Resumes an interrupted install from the torrent, the catalog sources, the saved link or the archive found in the folder. */
@Composable
private fun continueItem(focus: MenuFocus, resumable: GameInstall.Resumable, host: SettingsHost, message: MutableState<Pair<String, String>?>, progressText: MutableState<String>, busy: MutableState<Boolean>, catalog: MutableState<GameFileCatalog>, detail: MutableState<String>, sources: MutableState<List<GameFileCatalog.Source>>) {
    MenuRow(focus, "continue", tr("Continue the download"), tone = Tone.ACTION, onClick = {
        val file = resumable.archive?.let { name -> GameFolder.archivesFound.firstOrNull { it.name == name } }
        when {
            // Order matters: a torrent install wins, then the setting that forces the catalog's
            // sources over any saved link, then the saved link, then an archive found in the
            // folder.
            resumable.torrent -> startInstall(host, message, progressText, busy, catalog, detail, GameInstall.Source.Torrent)
            GameSettings.defaults.bool("gameFilesFromDropdrivePage") ->
                nextSource(sources, message, host, progressText, busy, catalog, detail, listOf(readCatalog(catalog).primary) + readCatalog(catalog).mirrors)
            resumable.url != null ->
                startInstall(host, message, progressText, busy, catalog, detail, GameInstall.Source.Link(resumable.url))
            // The flag is true only when the archive's path lies under the app folder's path.
            file != null -> startInstall(host, message, progressText, busy, catalog, detail, GameInstall.Source.Archive(file, file.path.startsWith(GameFolder.appFolder.path)))
            else -> setMessage(message, tr("The archive isn't in the GTA V Port folder") to tr("Tap Continue the download. If the archive is gone from the GTA V Port folder, put the same one back there first: files already unpacked aren't unpacked again."))
        }
    })
}

@Composable
private fun cancelItem(focus: MenuFocus, sources: MutableState<List<GameFileCatalog.Source>>, downloadFlag: MutableState<Boolean>) {
    // The queue is emptied before cancelling, so no fallback source is left queued after the
    // cancel.
    MenuRow(focus, "cancel", tr("Cancel"), tone = Tone.PROBLEM, onClick = {
        setSources(sources, emptyList())
        setDownloadFlag(downloadFlag, true)
        GameInstall.cancel()
    })
}

@Composable
private fun forgetItem(focus: MenuFocus, reloadFlag: MutableState<Boolean>, message: MutableState<Pair<String, String>?>, retry: MutableIntState) {
    // Once the picked folder is forgotten, the page is checked again from scratch.
    MenuRow(focus, "forget", tr("Use the GTA V Port folder instead"), tone = Tone.ACTION, onClick = {
        GameFolder.forgetPicked()
        lookAgain(reloadFlag, message, retry)
    })
}

/**
 * This resets the page to look again: it requests a reload, clears any message and bumps the retry
 * count.
 */
private fun lookAgain(reloadFlag: MutableState<Boolean>, message: MutableState<Pair<String, String>?>, retry: MutableIntState) {
    setReloadFlag(reloadFlag, true)
    setMessage(message, null)
    setRetry(retry, readRetry(retry) + 1)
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
private fun nextSource(sources: MutableState<List<GameFileCatalog.Source>>, message: MutableState<Pair<String, String>?>, host: SettingsHost, progressText: MutableState<String>, busy: MutableState<Boolean>, catalog: MutableState<GameFileCatalog>, detail: MutableState<String>, list: List<GameFileCatalog.Source>) {
    // An empty list means every source has been tried, so the queue is cleared and the failure
    // message is shown instead of starting an install.
    val source = list.firstOrNull()
    if (source == null) {
        setSources(sources, emptyList())
        setMessage(message, tr("Download links unavailable") to tr("Every listed source failed. Please try again later."))
        return
    }
    // The remaining sources are stored before the install starts. For example, with [primary, m1,
    // m2], primary starts and [m1, m2] stays queued.
    setSources(sources, list.drop(1))
    GameFolder.log("Game files: trying source " + source.id)
    startInstall(host, message, progressText, busy, catalog, detail, GameInstall.Source.Link(source.url, sourceId = source.id))
}

private fun openBrowser(stack: PanelStack, host: SettingsHost, catalog: MutableState<GameFileCatalog>, message: MutableState<Pair<String, String>?>, progressText: MutableState<String>, busy: MutableState<Boolean>, detail: MutableState<String>, first: String, second: String) {
    stack.push(PanelPage(title = tr("Download page")) { innerStack ->
        browserContent(first, second, host, catalog, message, progressText, busy, detail, innerStack)
    })
}
