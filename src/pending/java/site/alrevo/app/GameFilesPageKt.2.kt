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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

import java.io.File

/** The rows of the game files menu: steps, progress, status and the ways to get the files. */
private fun LazyListScope.gameFilesPageLambda56_0(
    running: GameInstall.State.Running?,
    resumable: GameInstall.Resumable?,
    report: GameFiles.Report?,
    filesReady: Boolean,
    step: Int,
    focus: MenuFocus,
    cancelArmed: MutableState<Boolean>,
    installJob: MutableState<Job?>,
    gate: Triple<Boolean?, String, String>,
    host: SettingsHost,
    notice: MutableState<String?>,
    activeSource: MutableState<String?>,
    catalog: MutableState<GameFileCatalog>,
    lastError: MutableState<String?>,
    changingSource: MutableState<Boolean>,
    stack: PanelStack,
    folderChosen: MutableState<Boolean>,
    recheckTick: MutableIntState,
    sharingTick: MutableIntState,
    linkText: MutableState<String>,
    folderLook: MutableState<String?>,
) {
    item(key = "steps") {
        StepChips(step)
    }
    item(key = "stage") {
        // The list is indexed by step, so step must be 0, 1 or 2; any other value throws
        // IndexOutOfBoundsException.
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
    // The progress and cancel rows appear only while an install is running. The status row takes
    // their place otherwise, so the two never show together.
    if (running != null) {
        item(key = "progress") {
            Column(
                modifier = Modifier.fillMaxWidth().background(MenuStyle.row).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Label(MenuStyle.caps(running.update.title), MenuStyle.heading(20f), maxLines = 2)
                // A null fraction shows no bar, only the title and detail.
                running.update.fraction?.let { fraction ->
                    // Progress bar: a dim track with the done part drawn over it.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(6.dp).background(Color(1f, 1f, 1f, 0.2f)),
                    ) {
                        // Fractions outside 0..1 are clamped. For example, 1.3 fills the whole
                        // track and -0.1 draws nothing.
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
            gameFilesPageLambda56_0_3(focus, cancelArmed, installJob)
        }
    }
    if (running == null) {
        item(key = "status") {
            val (ok, title, detail) = gate
            Row(
                modifier = Modifier.fillMaxWidth().background(MenuStyle.row),
            ) {
                // ok is three-valued. The red strip appears only for false; null and true leave
                // the row unmarked.
                if (ok == false) {
                    Box(Modifier.width(4.dp).height(64.dp).background(MenuStyle.problem))
                }
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // true shows a check mark, false a warning sign, and null an ellipsis for a
                    // result not yet known.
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
            gameFilesPageLambda56_0_5(focus, resumable, host, notice, activeSource, installJob, catalog, lastError, cancelArmed)
        }
    }
    // Details appear only for an incomplete report and are hidden while the source is being
    // changed.
    if (!gameFilesPageLambda5(changingSource) && report != null && !report.isComplete) {
        item(key = "details") {
            gameFilesPageLambda56_0_6(focus, stack, report, host)
        }
    }
    // Playing anyway is not offered once a folder has been chosen, and
    // GameFolder.playAnywayAllowed decides it for this report.
    if (!gameFilesPageLambda5(changingSource) && !gameFilesPageLambda11(folderChosen) && report != null &&
        GameFolder.playAnywayAllowed(report)
    ) {
        item(key = "anyway") {
            gameFilesPageLambda56_0_7(focus, report, host, notice, recheckTick)
        }
    }
    if (TorrentManager.isAvailable() && running == null) {
        // The key changes with the tick so the summary refreshes now and then.
        item(key = "sharing:" + gameFilesPageLambda23(sharingTick) / 5) {
            // The setter lambda is remembered, so the same callback instance is passed on every
            // recomposition.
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
    // The sources appear when the files are not ready, or when the user asked to change the
    // source, and only while nothing is running.
    if ((!filesReady || gameFilesPageLambda5(changingSource)) && running == null) {
        menuHeader(tr("Recommended source"))
        item(key = "dropdrive") {
            gameFilesPageLambda56_0_9(focus, host, catalog, cancelArmed, notice, activeSource, installJob, lastError)
        }
        menuHeader(tr("Other download options"))
        // Lazy list keys must be unique, so two mirrors with the same id would make the list
        // throw.
        for (source in gameFilesPageLambda26(catalog).mirrors) {
            item(key = "mirror:" + source.id) {
                gameFilesPageLambda56_0_10(focus, source, host, catalog, cancelArmed, notice, activeSource, installJob, lastError)
            }
        }
        if (TorrentManager.isAvailable()) {
            item(key = "torrent") {
                gameFilesPageLambda56_0_11(focus, host, notice, activeSource, installJob, catalog, lastError)
            }
        }
        item {
            MenuFooter(
                if (gameFilesPageLambda26(catalog).mirrors.isEmpty())
                    tr("Alternate links will appear here when added on alrevo.site.")
                else
                    tr("If Dropdrive is unavailable, the app tries each alternate link in order and checks the files before keeping them."),
            )
        }
        menuHeader(tr("From a link"))
        item(key = "link") {
            gameFilesPageLambda56_0_13(host, linkText, notice, activeSource, installJob, catalog, lastError, changingSource, recheckTick)
        }
        item(key = "linkGo") {
            gameFilesPageLambda56_0_14(focus, host, linkText, notice, activeSource, installJob, catalog, lastError, changingSource, recheckTick)
        }
        item {
            MenuFooter(tr("Paste a link to the game files and the app downloads and checks them."))
        }
        menuHeader(tr("Put the game in the GTA V Port folder"))
        item(key = "folderNote") {
            MenuFooter(tr("Copy the game files into the GTA V Port folder, then let the app check them."))
        }
        for (file: File in GameFolder.archivesFound) {
            // Each archive is keyed by its path, so every listed file needs a distinct path.
            item(key = "archive:" + file.path) {
                gameFilesPageLambda56_0_15(focus, file, host, notice, activeSource, installJob, catalog, lastError)
            }
        }
        item(key = "guide") {
            gameFilesPageLambda56_0_16(focus, stack, host, folderLook, notice, recheckTick)
        }
        item(key = "look") {
            gameFilesPageLambda56_0_17(focus, folderLook, notice, recheckTick)
        }
        item(key = "choose") {
            gameFilesPageLambda56_0_18(focus, host, notice, changingSource, recheckTick)
        }
        item {
            MenuFooter(tr("The app checks the folder again when you come back to this screen."))
        }
    }
    // This row does not depend on running, so it stays visible during an install.
    if (gameFilesPageLambda11(folderChosen) && GameFolder.isPicked()) {
        item(key = "forget") {
            gameFilesPageLambda56_0_19(focus, folderLook, notice, recheckTick)
        }
    }
}
