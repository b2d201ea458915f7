/*
 * Builds the settings pages for mods, official patches and Self Radio, with a small entry page
 * that leads to the first two. Each page keeps a revision counter and either wraps its list in
 * key(revision) or keys an effect on it. Any change, such as an install, a toggle, a removal or a
 * patch update reported by PatchManager.changed, then rereads the data from ModStore, PatchManager
 * or the Self Radio folder. Slow work runs elsewhere: ModInstall calls back when an install ends,
 * and song files are read on the IO dispatcher. Every removal of a mod, patch or song asks for
 * confirmation first.
 */
package site.alrevo.app

import android.media.MediaMetadataRetriever
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsWarningFooter() {
    MenuFooter(tr("Mods are other players' changes and can cause crashes. Official patches come from the app and work like the rest of the game."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsPickFooter() {
    MenuFooter(tr("Pick a mod as you downloaded it (zip, rar, oiv, asi or loose files). The app finds where each file goes. Car, skin and add-on mods need the game files on this iPhone."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsPackedFooter() {
    MenuFooter(tr("The game can't use a mod that is still packed. Tap one to install it."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsRestartFooter() {
    MenuFooter(tr("Changes apply the next time the game starts. Mods can cause crashes and glitches that we can't fix: ask about them in the Mods topic on Telegram."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsExtraFilesFooter() {
    MenuFooter(tr("Extra game files from the app. They work like the rest of the game, not like mods."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsPatchFooter() {
    MenuFooter(tr("Off: patches download on Wi-Fi only. On: also on mobile data and personal hotspots, which can use several GB of your data plan. Never in Low Data Mode."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsSongsFooter() {
    MenuFooter(
        tr("Pick songs from Files (MP3, M4A, AAC, WAV, AIFF or FLAC), or copy them into Files › On My iPhone › GTA V Port › Self Radio. Songs from Apple Music or Spotify can't be added: they're protected.") + " " +
            tr("Shuffle and In order start each song from the beginning, and Next song skips one. Like a radio station joins songs midway, as on a real station."),
    )
}


// Mods, official patches and the Self Radio pages.

// ---------------------------------------------------------------- Mods --

@Composable
internal fun ModsAndPatchesPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus { } }
    MenuList {
        item(key = "mods") {
            // The summary line is worked out twice: once for the row's value and again, at the
            // moment of the tap, as the pushed page's subtitle. The pushed page gets its own
            // stack, which shadows the outer one inside the lambda.
            MenuRow(
                focus = focus,
                focusId = "mods",
                title = tr("Mods"),
                value = modsSummaryLine(),
                chevron = true,
                onClick = {
                    stack.push(PanelPage(tr("Mods"), modsSummaryLine()) { stack ->
                        ModsPage(host, stack)
                    })
                },
            )
        }
        item(key = "patches") {
            MenuRow(
                focus = focus,
                focusId = "patches",
                title = tr("Official patches"),
                value = PatchManager.summary(),
                chevron = true,
                onClick = {
                    stack.push(PanelPage(tr("Official patches"), PatchManager.summary()) { _ -> PatchesPage(host) })
                },
            )
        }
        item {
            MenuFooter(
                tr(
                    "Mods live in this app's folder, they are not on a memory card.\n" +
                        "Patches are files Rockstar supports but ships separately, Android Auto among them. They are used only if you download them.",
                )
            )
        }
    }
}

@Composable
internal fun ModsPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus { } }
    var revision by remember { mutableIntStateOf(0) }
    // Disables both kinds of install row while ModInstall works. Its completion callback clears
    // it.
    var installing by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Everything inside is re-read from disk whenever revision changes.
    key(revision) {
        // Remembered inside the key, so these are read from disk once per revision instead of on
        // every recomposition.
        val installed = remember { ModStore.installed() }
        // packedInModsFolder is given the installed list, so it is read after that list.
        val packed = remember { ModStore.packedInModsFolder(installed) }

        MenuList(state = listState) {
            item(key = "install") {
                MenuRow(
                    focus = focus,
                    focusId = "install",
                    title = tr(if (installing) "Reading the mod…" else "Install a mod…"),
                    tone = Tone.ACTION,
                    enabled = !installing,
                    onClick = {
                        host.pickFile { uri ->
                            installing = true
                            // The picked uri goes to ModInstall with a callback that ends the busy
                            // state and bumps revision to show the result.
                            ModInstall.install(host, uri) {
                                installing = false
                                revision += 1
                            }
                        }
                    },
                )
            }
            item(key = "folder") {
                MenuRow(
                    focus = focus,
                    focusId = "folder",
                    title = tr("Show the Mods folder in Files"),
                    value = Paths.mods.path,
                    tone = Tone.ACTION,
                    onClick = { host.showFolder(Paths.mods) },
                )
            }
            item(key = "guide") {
                MenuRow(
                    focus = focus,
                    focusId = "guide",
                    title = tr("Mods guide"),
                    tone = Tone.ACTION,
                    onClick = { host.openURL("https://modsite.example/mods/") },
                )
            }
            item {
                MenuFooter(
                    tr(
                        "Unpacked folders, .asi, .dll, .ini, .lua and .fxr files go in as-is. Anything else is expected to be .ZIP, .RPF or .OIV and is unpacked into the game folder.",
                    )
                )
            }
            // The packed section appears only while at least one packed mod is waiting.
            if (packed.isNotEmpty()) {
                menuHeader(tr("Still packed in the Mods folder"))
                for (card in packed) {
                    item(key = "packed:${card.name}") {
                        MenuRow(
                            focus = focus,
                            focusId = "packed:${card.name}",
                            title = card.name,
                            value = tr("Tap to install"),
                            tone = Tone.ACTION,
                            enabled = !installing,
                            onClick = {
                                installing = true
                                ModInstall.installFile(host, card) {
                                    installing = false
                                    revision += 1
                                }
                            },
                        )
                    }
                }
                item {
                    MenuFooter(
                        tr(
                            "These are mods you copied into the folder one at a time. Installing one marks it seen and moves it into this list, so only new ones stay here. A folder with several cars is several mods: every folder next to setup.ini is installed as its own mod.",
                        )
                    )
                }
            }

            menuHeader(tr("Installed"))
            if (installed.isEmpty()) {
                item {
                    MenuRow(focus = focus, focusId = "none", title = tr("No mods installed yet"), tone = Tone.DIM)
                }
            }
            for (card in installed) {
                item(key = "mod:${card.name}") {
                    // Example: 12 files, 3 waiting and scripts present give "12 files · 3 placed
                    // when the game starts · tap for its keys".
                    var detail = tr("{arg0} files", card.files)
                    if (card.waiting > 0) detail += " · " + tr("{arg0} placed when the game starts", card.waiting)
                    // Remembered per card, so the script check runs once for each card object.
                    val hasKeys = remember(card) { ModKeys.scripts(card).isNotEmpty() }
                    if (hasKeys) detail += " · " + tr("tap for its keys")
                    // One toggle serves the On/Off button and the pad's left and right. It flips
                    // the stored enabled flag and bumps revision.
                    val toggle = {
                        ModStore.setEnabled(card, !card.enabled)
                        revision += 1
                        Unit
                    }
                    MenuRow(
                        focus = focus,
                        focusId = "mod:${card.name}",
                        title = card.name,
                        value = detail,
                        // Mods with scripts open their key page; the others toggle.
                        onClick = if (hasKeys) {
                            { stack.push(PanelPage(card.name) { stack -> ModKeysPage(host, stack, card) }) }
                        } else {
                            toggle
                        },
                        onLongPress = {
                            host.alert(
                                MenuAlert(
                                    title = card.name,
                                    message = tr("Remove") + "?",
                                    buttons = listOf(
                                        tr("Cancel") to {},
                                        tr("Remove") to {
                                            ModStore.remove(card)
                                            revision += 1
                                        },
                                    ),
                                )
                            )
                        },
                        onLeft = toggle,
                        onRight = toggle,
                        button = { focused ->
                        Box(
                            modifier = Modifier.padding(start = 10.dp).clickable(onClick = toggle),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // focused is passed through, so the value text follows the row's focus
                            // colors.
                            MenuValueText(tr(if (card.enabled) "On" else "Off"), focused)
                        }
                    })
                }
            }
            item {
                MenuFooter(
                    tr(
                        "A disabled mod keeps its files, it just stops being loaded. The switch is this page's own, so one mod can be turned off without turning them all off.\n" +
                            "Mods load in filename order, a script that depends on another asks for it. Changing the order by hand is a JSON file edit, not something this page offers.\n" +
                            "Scripts whose keys this screen can set are listed for editing; the scripts' own menus, and everything else that wants keys, still do their half in-game. .asi, .dll and .lua load straight away, .rpf is placed whenever a counterpart is made for it — with a game that struggles to keep up, possibly only after a few restarts (RPH. S2 settles in after about three, the S1 line after two or three) — and the places that stop after that start with Windowed off. A mod ships whole or not at all — half a plugin installs nothing.\n" +
                            "Removing a mod deletes what installing created, leaving the manifests empty; shared counterparts turn up in the second manifest — what exactly still works with a car that is gone is the playset's business. While a mod is waiting for placement, touching the game files by hand is what blocks it, not touching the mods folder.",
                    )
                )
            }
        }
    }
}

@Composable
fun PatchesPage(host: SettingsHost) {
    val focus = remember { MenuFocus { } }
    var revision by remember { mutableIntStateOf(0) }
    // The listener bumps revision when PatchManager reports a change. It is removed when the page
    // leaves, so it does not outlive the page.
    DisposableEffect(Unit) {
        val listener = { revision += 1 }
        PatchManager.changed.add(listener)
        onDispose { PatchManager.changed.remove(listener) }
    }
    val listState = rememberLazyListState()

    key(revision) {
        // Read inside the key, so each revision shows the current list of offered patches.
        val patches = PatchManager.offered
        MenuList(state = listState) {
            if (patches.isEmpty()) {
                item {
                    MenuRow(focus = focus, focusId = "none", title = tr("No official patches right now"), tone = Tone.DIM)
                }
            }
            for (patch in patches) {
                item(key = patch.id) {
                    // Android's Formatter gives the size in short form, with units for the
                    // device's locale.
                    val size = Formatter.formatShortFileSize(GameSettings.context, patch.size)
                    // The patch's own detail is translated when there is one. The size and status
                    // line always follows it.
                    val detail = listOfNotNull(
                        patch.detail?.let { tr(it) },
                        "$size · ${PatchManager.statusText(patch)}",
                    ).joinToString("\n")
                    MenuRow(focus = focus, focusId = patch.id, title = tr(patch.name), value = detail)
                }
                // Only opt-in patches get a download / remove row.
                if (patch.optIn) {
                    item(key = "${patch.id}:action") {
                        // The action row switches between Download and Remove depending on whether
                        // the patch is chosen. Download acts at once, and Remove asks first.
                        if (!PatchManager.isChosen(patch.id)) {
                            MenuRow(
                                focus = focus,
                                focusId = "${patch.id}:action",
                                title = tr("Download"),
                                tone = Tone.ACTION,
                                onClick = {
                                    PatchManager.choose(patch)
                                    revision += 1
                                },
                            )
                        } else {
                            MenuRow(
                                focus = focus,
                                focusId = "${patch.id}:action",
                                title = tr("Remove"),
                                tone = Tone.PROBLEM,
                                onClick = {
                                    host.alert(
                                        MenuAlert(
                                            title = tr(patch.name),
                                            message = tr("Remove") + "?",
                                            buttons = listOf(
                                                tr("Cancel") to {},
                                                tr("Remove") to {
                                                    PatchManager.remove(patch)
                                                    revision += 1
                                                },
                                            ),
                                        )
                                    )
                                },
                            )
                        }
                    }
                }
            }
            item {
                val base = tr(
                    "Tap Download to have the game fetch the file itself: you will be shown its size first, and only Continue starts anything. Taps on the lower half of the screen do not reach that dialog, which is why this lives on its own page.\n" +
                        "Removing a patch deletes its file from the Ultimate ASI Loader folder. An update from Rockstar will bring it back, which is why there is nothing to hide."
                )
                MenuFooter(
                    base + "\n" + tr("\"Offered by Rockstar Newswire\" in the store means exactly that, no more. Rockstar distributes patches even for modded installations, so being offered one does not mean it will fit this PC's game. There is no check here: installing one whose MD5 does not match produces a ScriptHookV.dll.bak, disables Script Hook V, and ASI Loader mods stop working.")
                )
            }
            item(key = "mobileData") {
                MenuToggleRow(
                    focus = focus,
                    focusId = "mobileData",
                    title = tr("Download over mobile data"),
                    subtitle = null,
                    value = PatchManager.overMobileData,
                ) {
                    // Bumping revision redraws the toggle with the stored value.
                    PatchManager.overMobileData = it
                    revision += 1
                }
            }
            item {
                MenuFooter(tr("Off by default: over a metered connection the app waits for the next unmetered one instead."))
            }
        }
    }
}

// ---------------------------------------------------------------- Radio --

@Composable
internal fun SelfRadioPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus { } }
    var revision by remember { mutableIntStateOf(0) }
    var songs by remember { mutableStateOf<List<Song>?>(null) }

    // Rescanned on every revision, off the main thread: reading durations is slow.
    LaunchedEffect(revision) {
        // Creates the folder if it is missing. A null from listFiles below still becomes an empty
        // list.
        Paths.selfRadio.mkdirs()
        // Reset to null first, so "Reading your songs…" shows during every rescan.
        songs = null
        songs = withContext(Dispatchers.IO) {
            Paths.selfRadio.listFiles()?.filter { it.isFile }?.map { readSong(it) } ?: emptyList()
        }
    }

    // The ints are the values stored in GameSettings.selfRadioMode, listed here in display order.
    val modes = listOf(2 to tr("Shuffle"), 1 to tr("In order"), 0 to tr("Like a radio station"))

    MenuList {
        item(key = "add") {
            MenuRow(
                focus = focus,
                focusId = "add",
                title = tr("Add songs…"),
                tone = Tone.ACTION,
                onClick = {
                    host.pickFiles("audio/*") { uris ->
                        SelfRadioStore.add(uris)
                        // Bumped right after SelfRadioStore.add returns, which restarts the folder
                        // scan.
                        revision += 1
                    }
                },
            )
        }
        item(key = "folder") {
            MenuRow(
                focus = focus,
                focusId = "folder",
                title = tr("Show the Self Radio folder in Files"),
                value = Paths.selfRadio.path,
                tone = Tone.ACTION,
                onClick = { host.showFolder(Paths.selfRadio) },
            )
        }
        item(key = "order") {
            MenuChoiceRow(
                focus = focus,
                focusId = "order",
                title = tr("Play order"),
                choices = modes.map { Choice(it.first, it.second) },
                value = GameSettings.selfRadioMode,
            ) { mode ->
                GameSettings.selfRadioMode = mode
                // Apply to a running game as well.
                if (Engine.loaded) Engine.setSelfRadioMode(mode)
            }
        }
        item { ModsSongsFooter() }

        val list = songs
        // Holds either a title string or the song count. Only the "songs" text below uses it.
        val header: Any
        val total: Double
        if (list == null || list.isEmpty()) {
            header = tr("Songs")
            total = 0.0
        } else {
            header = list.size
            // Example: songs of 200.4, 185 and 241.6 seconds total 627 seconds, shown as 10:27.
            total = list.sumOf { it.seconds }
        }
        menuHeader(if (list == null || list.isEmpty()) tr("Songs") else tr("{arg0} songs · {arg1}", header, duration(total)))

        if (list == null) {
            item { MenuRow(focus = focus, focusId = "loading", title = tr("Reading your songs…"), tone = Tone.DIM) }
        } else if (list.isEmpty()) {
            item { MenuRow(focus = focus, focusId = "none", title = tr("No songs yet"), tone = Tone.DIM) }
        } else {
            for (song in list) {
                item(key = song.file.path) {
                    val detail = (if (song.artist.isEmpty()) "" else song.artist + " · ") + duration(song.seconds)
                    MenuRow(
                        focus = focus,
                        focusId = song.file.path,
                        title = song.title,
                        value = detail,
                        onLongPress = {
                            host.alert(
                                MenuAlert(
                                    title = song.title,
                                    message = song.file.name,
                                    buttons = listOf(
                                        tr("Cancel") to {},
                                        tr("Remove") to {
                                            // Deletes the file directly, then rescans. If the
                                            // delete fails, the song is still in the rescanned
                                            // list.
                                            song.file.delete()
                                            revision += 1
                                        },
                                    ),
                                )
                            )
                        },
                    )
                }
            }
        }
        item {
            val base = tr(
                "In a car, Self Radio is the smiley next to Los Santos Rock Radio in the radio wheel; the game calls it User Music FM. Songs added or removed while you play reach the station the next time the game starts.",
            )
            MenuFooter(
                if (list != null && list.size < SelfRadioStore.minimumSongs) {
                    tr(
                        "The game shows Self Radio once there are at least {arg0} songs.",
                        SelfRadioStore.minimumSongs,
                    ) + " " + base
                } else {
                    base
                }
            )
        }
    }
}

// --------------------------------------------------------------- Helpers --

fun duration(seconds: Double): String {
    // Rounds to whole seconds first, so 125.6 becomes 126 and prints 2:06. Minutes are not split
    // into hours, so 3,725 seconds prints 62:05.
    val whole = Math.round(seconds).toInt()
    return "%d:%02d".format(whole / 60, whole % 60)
}

fun modsSummaryLine(): String {
    val enabledCount = ModStore.enabledCount()
    if (enabledCount == 0) {
        return tr("Install car, skin and script mods")
    }
    return tr("{arg0} mods on", enabledCount)
}

// Falls back to the file name and no duration when the metadata can't be read.
fun readSong(file: File): Song {
    val retriever = MediaMetadataRetriever()
    // The outer try only makes sure release runs. The inner one turns any Exception from
    // setDataSource or the lookups into the file-name fallback.
    try {
        return try {
            retriever.setDataSource(file.path)
            // An empty title tag also falls back to the file name without its extension.
            val title = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: "")
                .ifEmpty { file.nameWithoutExtension }
            val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
            // The duration tag is milliseconds as text, so "215300" becomes 215.3 seconds. A
            // missing or unparsable value gives 0.
            val millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            Song(file, title, artist, millis / 1000.0)
        } catch (e: Exception) {
            Song(file, file.nameWithoutExtension, "", 0.0)
        }
    } finally {
        retriever.release()
    }
}
