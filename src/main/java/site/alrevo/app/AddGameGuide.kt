/*
 * Shows a paged guide of four fixed steps and keeps the current page index in remembered state, so
 * Previous and Next recompose the same list around another step. Each step has a title, body text
 * and an optional labelled action that becomes a tappable row. The actions call into the
 * SettingsHost or the caller's lookAgain callback.
 */
package site.alrevo.app

import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/** The steps for adding the game, one at a time, with Previous/Next. */
@Composable
fun AddGameGuidePage(host: SettingsHost, lookAgain: () -> Unit) {
    // Remembered so the action row gets the same focus object on every recomposition.
    val focus = remember { MenuFocus { } }
    // Index into steps. The navigation buttons keep it between 0 and steps.size - 1.
    var step by remember { mutableIntStateOf(0) }
    // Built again on each recomposition. Used by the Make the folder action to create the folder
    // and report its path.
    val folder = File(Environment.getExternalStorageDirectory(), "AlreVo")

    // When action is null, that step shows no action row.
    class Step(val title: String, val text: String, val action: Pair<String, () -> Unit>?)

    // The list is rebuilt each time this function recomposes, so GameFolder.allFilesAccess is read
    // again then. Once access is granted, the first step drops its Allow row.
    val steps = listOf(
        Step(
            tr("Allow All files access"),
            tr("Tap Allow, then switch on Five Star Port. The game reads its files where they are, so the app needs to see your phone's storage."),
            if (GameFolder.allFilesAccess) null else (tr("Allow") to { host.askForFilesAccess() }),
        ),
        Step(
            tr("Make the AlreVo folder"),
            tr("Tap Make the folder: a AlreVo folder appears on your phone's storage, next to Download and Pictures. That's where the game goes."),
            tr("Make the folder") to {
                // mkdirs returns false when the folder already exists, so isDirectory counts that
                // case as success. runCatching turns a thrown exception into false.
                val made = runCatching { folder.mkdirs() || folder.isDirectory }.getOrDefault(false)
                host.alert(
                    MenuAlert(
                        tr("AlreVo folder"),
                        if (made) tr("It's at {arg0}.", folder.path) else tr("The folder couldn't be made. Allow All files access first."),
                        listOf(tr("OK") to {}),
                    )
                )
            },
        ),
        Step(
            tr("Move the game into it"),
            tr("In your file manager (Files, or My Files), go to where your game is, usually Download. It's the unpacked game folder, or the .zip or .rar you downloaded. Move it into AlreVo. Game in several parts (.part1.rar, .part2.rar…)? Move every part. From a computer: connect the phone with a USB cable, choose File transfer, and copy the game into Internal storage › AlreVo."),
            null,
        ),
        Step(
            tr("The app finds it"),
            tr("Back in the app, it looks in the folder by itself (or tap Look for the game). A .zip or .rar? Tap Unpack: the app unpacks it and checks every file, no unzip app needed. Then it says Ready to play."),
            tr("Look for the game") to lookAgain,
        ),
    )

    val current = steps[step]
    MenuList {
        // The key includes step, so moving to another step yields a distinct item rather than
        // reusing the old one.
        item(key = "step:$step") {
            Column(
                Modifier.fillMaxWidth()
                    .background(MenuStyle.row)
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shown one-based, so step 0 of the four reads "Step 1 of 4".
                Label(MenuStyle.caps(tr("Step {arg0} of {arg1}", step + 1, steps.size)), MenuStyle.heading(15f, MenuStyle.dimText))
                Label(MenuStyle.caps(current.title), MenuStyle.heading(24f), maxLines = 2)
                Label(current.text, MenuStyle.body(16f), maxLines = 12)
            }
        }
        // Splits the Pair into the row label and its click handler.
        current.action?.let { (label, fire) ->
            item(key = "action:$step") { MenuRow(focus, "action", label, null, tone = Tone.ACTION, onClick = fire) }
        }
        item(key = "nav") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // On step 0 only Next shows, and on the last step only Previous shows, so step
                // never leaves the list's range.
                if (step > 0) MenuButton(tr("Previous"), filled = false) { step -= 1 }
                if (step < steps.size - 1) MenuButton(tr("Next")) { step += 1 }
            }
        }
    }
}
