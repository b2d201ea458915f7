package site.alrevo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import java.net.URL
import kotlin.Pair

@Composable
private fun openBrowser(
    sourceID: String,
    file: String,
    first: MutableState<Pair<String, String>?>,
    page: MutableState<GameFileCatalog>,
    context: SettingsHost,
    linkUrl: MutableState<String?>,
    flag: MutableState<Boolean>,
    linkKind: MutableState<String?>,
    stack: PanelStack,
) {
    val done = remember(sourceID, context) {
        {
            // Closing the browser counts as a failure only for the catalog's primary source. For
            // any other source it does nothing.
            if (sourceID == catalogOf(page).primary.id) {
                dropdriveFailed(
                    context, page, first, linkUrl, flag, linkKind,
                    "the browser was closed before the download started",
                    true
                )
            }
        }
    }
    DownloadBrowserPage(
        url = file,
        onClosed = done,
        onDone = remember(context, stack, sourceID) {
            { url: String, headers: Map<String, String> ->
                stack.pop()
                startInstall(
                    context, first, linkUrl, flag, page, linkKind,
                    GameInstall.Source.Link(url, headers, sourceID)
                )
            }
        },
    )
}

private fun picked(
    first: MutableState<Pair<String, String>?>,
    busy: MutableState<Boolean>,
    context: SettingsHost,
    refresh: MutableIntState,
    chosen: File?,
) {
    // A null folder means access was refused. Busy is left unset and nothing is checked.
    if (chosen == null) {
        setPickError(
            first,
            tr("The app was not allowed to open that folder.") to ""
        )
        return
    }
    setBusy(busy, true)
    Thread { pickedFolder(chosen, context, first, refresh) }.start()
}

// Checks the chosen folder off the main thread and posts the result
// back to it.
private fun pickedFolder(
    chosen: File,
    context: SettingsHost,
    first: MutableState<Pair<String, String>?>,
    refresh: MutableIntState,
) {
    val choice = GameFolder.choose(chosen)
    context.runOnMain {
        when (choice) {
            is GameFolder.Choice.Accepted ->
                setPickError(first, null)
            is GameFolder.Choice.Incomplete ->
                setPickError(
                    first,
                    choice.report.explanation.first to
                            choice.report.explanation.second
                )
            is GameFolder.Choice.ArchivesOnly ->
                setPickError(
                    first,
                    tr("Found a game archive") to tr(
                        "{arg0} isn't unpacked yet. Tap Unpack " +
                                "below and the app does it for you.",
                        choice.archives[0].name
                    )
                )
            is GameFolder.Choice.Refused ->
                setPickError(
                    first,
                    tr("Couldn't use that folder") to choice.message
                )
        }
        // The count is bumped after every outcome, Refused included, so the page re-reads the
        // folder state each time.
        setRefreshValue(refresh, refreshValue(refresh) + 1)
    }
}

private fun startInstall(
    context: SettingsHost,
    first: MutableState<Pair<String, String>?>,
    linkUrl: MutableState<String?>,
    flag: MutableState<Boolean>,
    page: MutableState<GameFileCatalog>,
    linkKind: MutableState<String?>,
    source: GameInstall.Source,
) {
    setPickError(first, null)
    // Stop streaming from a game-files server.
    if (GameSettings.assetServer.isNotEmpty()) {
        GameSettings.assetServer = ""
        context.gameFilesChanged()
    }
    val link = source as? GameInstall.Source.Link
    setLinkUrl(linkUrl, link?.url)
    setFlagValue(flag, false)
    // Whether the link comes from the catalog's primary source.
    val fromDropdrive = link?.sourceID == catalogOf(page).primary.id
    setLinkKind(
        linkKind,
        if (!fromDropdrive) null
        else when {
            // Headers are present only when the link was captured from the download page, so
            // "page" takes precedence over "hotlink".
            link!!.headers.isNotEmpty() -> "page"
            link!!.url == catalogOf(page).primary.directLink -> "hotlink"
            else -> null
        }
    )
    // Another source clears the recorded failures.
    if (!fromDropdrive)
        // Setting null removes the recorded primary-source failures.
        GameSettings.defaults.set("gameFilesDropdriveFailures", null)
    // Remember whether the files come from the download page.
    val headers = link?.headers
    // This reads linkKind.value, so it has to run after setLinkKind above. A primary-source link
    // with no headers that isn't the hotlink leaves the stored flag as it was.
    if (link != null && headers != null && headers.isNotEmpty())
        GameSettings.defaults.set(
            "gameFilesFromDropdrivePage", linkKind.value == "page"
        )
    else if (!fromDropdrive || linkKind.value == "hotlink")
        GameSettings.defaults.set("gameFilesFromDropdrivePage", false)
    GameFolder.log(
        "Game files: installing from " + when (source) {
            is GameInstall.Source.Link -> try {
                // Only the host is logged, never the path or query. An unparsable URL is logged as
                // "a link".
                URL(source.url).host
            } catch (e: Throwable) {
                "a link"
            }
            is GameInstall.Source.Archive -> source.file.name
            GameInstall.Source.Torrent -> "the torrent"
        }
    )
    GameInstall.start(source)
}

private fun useLink(
    first: MutableState<Pair<String, String>?>,
    context: SettingsHost,
    linkUrl: MutableState<String?>,
    flag: MutableState<Boolean>,
    page: MutableState<GameFileCatalog>,
    linkKind: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    url: String,
) {
    val cleaned = url.trim()
    if (cleaned.isEmpty()) return
    // Add a scheme when the address has none.
    val link =
        if ("://" in cleaned) cleaned else "https://" + cleaned
    if (!AssetServer.isServerAddress(link)) {
        setPickError(
            first,
            tr("That isn't a web link") to
                    tr("Paste the full link, starting with https://")
        )
        return
    }
    val name = link
        .substringBefore('?')
        .substringAfterLast('/')
        .lowercase()
    val download = listOf(".zip", ".rar", ".7z", ".001")
        .any { name.endsWith(it) } ||
            Regex("[.](z|r)[0-9][0-9]$").containsMatchIn(name)
    if (download) {
        startInstall(
            context, first, linkUrl, flag, page, linkKind,
            GameInstall.Source.Link(link)
        )
        return
    }
    // Not an archive link: it may be the address of a game-files
    // server, so ask it which version it serves.
    setBusy(busy, true)
    // Trailing slashes are stripped, so the stored server address never ends in '/'.
    val address = link.trimEnd('/')
    Thread {
        val version = AssetServer.listVersion(address)
        // A null version means the address didn't answer as a server, and the link is then
        // installed as a plain download.
        val confirmed = version != null
        // The mismatch check comes before confirmed in useLinkResult, so a server of another
        // version is never stored.
        val mismatch = AssetServer.otherVersion(version)
        context.runOnMain {
            useLinkResult(
                mismatch, address, version, confirmed,
                context, link, busy, first, refresh,
                linkUrl, flag, page, linkKind,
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
    context: SettingsHost,
    link: String,
    busy: MutableState<Boolean>,
    first: MutableState<Pair<String, String>?>,
    refresh: MutableIntState,
    linkUrl: MutableState<String?>,
    flag: MutableState<Boolean>,
    page: MutableState<GameFileCatalog>,
    linkKind: MutableState<String?>,
) {
    // Busy is cleared before any branch runs, whatever the server replied.
    setBusy(busy, false)
    when {
        mismatch -> {
            GameFolder.log(
                "Game files: $address serves files of another " +
                        "version ($version); not used"
            )
            setPickError(
                first,
                tr("That server has other game files") to tr(
                    "Its files are for another version of " +
                            "the game, and this app can't play " +
                            "them. Use another server, or get the " +
                            "game files in Game files."
                )
            )
        }
        confirmed -> {
            GameSettings.assetServer = address
            GameFolder.log(
                "Game files: streaming from your server $address"
            )
            setPickError(first, null)
            context.gameFilesChanged()
            setRefreshValue(refresh, refreshValue(refresh) + 1)
        }
        else -> startInstall(
            context, first, linkUrl, flag, page, linkKind,
            GameInstall.Source.Link(link)
        )
    }
}
