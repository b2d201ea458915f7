package site.alrevo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun SendLogPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus {} }
    var note by remember { mutableStateOf("") }
    // Read once when the page opens, so the save row and its default stay fixed even if a save
    // appears while the page is shown.
    val hasSave = remember { LogUploader.latestSave() != null }
    // Defaults to on only when a save exists.
    var includeSave by remember { mutableStateOf(hasSave) }
    var sending by remember { mutableStateOf(false) }

    MenuList {
        item { MenuHeading("Send log") }
        item(key = "note") {
            MenuTextField(
                note,
                tr("What happened? (optional)"),
                false,
                { note = it },
                {},
            )
        }
        if (hasSave) {
            item(key = "save") {
                MenuToggleRow(
                    focus,
                    "save",
                    tr("Include my latest save"),
                    null,
                    checked = includeSave,
                    detail = tr("Game progress only, about 0.5 MB, so the developer can load the game where it happened"),
                    onCheckedChange = { includeSave = it },
                )
            }
        }
        item(key = "send") {
            MenuRow(
                focus,
                "send",
                tr(if (sending) "Sending…" else "Send"),
                null,
                tone = Tone.ACTION,
                enabled = !sending,
                onActivate = {
                    sending = true
                    // The upload runs off the main thread; the result is shown back on it.
                    Thread {
                        // The note and toggle are read here when the thread runs, not at tap time.
                        val result = LogUploader.send(GameSettings.context, note, includeSave)
                        host.runOnMain {
                            // Close this page before showing the result, so the alert appears over
                            // the previous panel.
                            stack.pop()
                            host.alert(MenuAlert(result.first, result.second, listOf(tr("OK") to {})))
                        }
                    }.start()
                },
            )
        }
    }
}
