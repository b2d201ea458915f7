package site.alrevo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

@Composable
private fun MirrorItem(
    focus: MenuFocus,
    source: GameFileCatalog.Source,
    host: SettingsHost,
    catalog: MutableState<GameFileCatalog>,
    chosen: MutableState<String?>,
    pending: MutableState<File?>,
    busy: MutableState<Boolean>,
    sourceState: MutableState<GameInstall.Source?>,
    done: MutableState<Boolean?>,
) {
    // The list handed on starts at this mirror's id, so a tap walks the catalog's mirrors from
    // here to the end; if the id is no longer among the mirrors, that list is empty.
    MenuRow(
        focus, "mirror:${source.id}",
        tr("Download from {arg0}", source.name), null,
        tone = Tone.ACTION,
        // Try this mirror first, then the ones listed after it.
        onClick = { nextSource(chosen, pending, host, busy, sourceState, catalog, done, catalog.value.mirrors.dropWhile { it.id != source.id }) },
    )
}

@Composable
private fun TorrentItem(
    focus: MenuFocus,
    host: SettingsHost,
    pending: MutableState<File?>,
    busy: MutableState<Boolean>,
    sourceState: MutableState<GameInstall.Source?>,
    done: MutableState<Boolean?>,
    retry: MutableState<@Composable () -> Unit>,
) {
    // The torrent install starts only after the user confirms in the alert; Cancel leaves every
    // state untouched.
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
                    tr("Download") to { startInstall(host, pending, busy, sourceState, done, retry, GameInstall.Source.Torrent) },
                ),
            ))
        },
    )
}

@Composable
private fun LinkField(
    host: SettingsHost,
    linkText: MutableState<String>,
    chosen: MutableState<String?>,
    pending: MutableState<File?>,
    busy: MutableState<Boolean>,
    sourceState: MutableState<GameInstall.Source?>,
    done: MutableState<Boolean?>,
    retry: MutableState<@Composable () -> Unit>,
    step: MutableIntState,
) {
    // Submitting from the keyboard runs the same useLink call as the Continue row.
    MenuTextField(
        linkText.value,
        "https://…",
        false,
        { linkText.value = it },
        { useLink(chosen, host, pending, busy, sourceState, done, retry, step, linkText.value) },
    )
}

@Composable
private fun ContinueItem(
    focus: MenuFocus,
    host: SettingsHost,
    linkText: MutableState<String>,
    chosen: MutableState<String?>,
    pending: MutableState<File?>,
    busy: MutableState<Boolean>,
    sourceState: MutableState<GameInstall.Source?>,
    done: MutableState<Boolean?>,
    retry: MutableState<@Composable () -> Unit>,
    step: MutableIntState,
) {
    // Continue stays disabled while the link text is empty or only whitespace.
    MenuRow(
        focus, "linkGo",
        tr("Continue"), null,
        tone = Tone.ACTION,
        enabled = linkText.value.isNotBlank(),
        onClick = { useLink(chosen, host, pending, busy, sourceState, done, retry, step, linkText.value) },
    )
}

/**
 * The archive counts as in place when its path string starts with the app folder's path.
 */
@Composable
private fun ArchiveItem(
    focus: MenuFocus,
    file: File,
    host: SettingsHost,
    pending: MutableState<File?>,
    busy: MutableState<Boolean>,
    sourceState: MutableState<GameInstall.Source?>,
    done: MutableState<Boolean?>,
    retry: MutableState<@Composable () -> Unit>,
) {
    // The row key carries the full path, so two archives with the same file name still get
    // separate rows.
    MenuRow(
        focus, "archive:${file.path}",
        tr("Unpack {arg0} ({arg1})", file.name, GameFiles.size(file.length())), null,
        tone = Tone.ACTION,
        onClick = {
            val inPlace = file.path.startsWith(GameFolder.appFolder.path)
            startInstall(host, pending, busy, sourceState, done, retry, GameInstall.Source.Archive(file, inPlace))
        },
    )
}

@Composable
private fun GuideItem(
    focus: MenuFocus,
    stack: PanelStack,
    host: SettingsHost,
    looking: MutableState<Boolean>,
    picked: MutableState<Pair<String, String>?>,
    step: MutableIntState,
) {
    MenuRow(
        focus, "guide",
        tr("Show me how"), null,
        onClick = { pushGuidePanel(stack, host, looking, picked, step) },
        hasChevron = true,
    )
}

private fun pushGuidePanel(
    stack: PanelStack,
    host: SettingsHost,
    looking: MutableState<Boolean>,
    picked: MutableState<Pair<String, String>?>,
    step: MutableIntState,
) {
    stack.push(PanelPage(title = tr("How to add the game")) {
        AddGameGuidePage(host) {
            // The guide panel is popped before the search restarts, so the search runs on the page
            // beneath it.
            stack.pop()
            lookAgain(looking, picked, step)
        }
    })
}

@Composable
private fun LookForItem(
    focus: MenuFocus,
    looking: MutableState<Boolean>,
    picked: MutableState<Pair<String, String>?>,
    step: MutableIntState,
) {
    MenuRow(
        focus, "look",
        tr("Look for the game"), null,
        tone = Tone.ACTION,
        onClick = { lookAgain(looking, picked, step) },
    )
}

@Composable
private fun ChooseFolderItem(
    focus: MenuFocus,
    host: SettingsHost,
    picked: MutableState<Pair<String, String>?>,
    looking: MutableState<Boolean>,
    step: MutableIntState,
) {
    // Without all-files access, the tap only asks for it and the folder picker does not open; the
    // user has to tap again once access is granted.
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
            } else host.pickFolder { uri -> picked(picked, looking, host, step, GameFolder.pickedPath(uri)) }
        },
    )
}
