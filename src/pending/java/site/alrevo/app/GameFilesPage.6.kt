package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.collections.listOf
import kotlin.io.writeText

/**
 * The report's explanation and every problem, with a row that shares them
 * as a text file.
 */
@Composable
private fun ProblemsPage(host: SettingsHost, report: GameFiles.Report) {
    val focus = remember { MenuFocus {} }
    // The shared file and the label use this same string.
    val text = report.explanation.second + "\n\n" + tr("Every problem:") + "\n" + report.details
    MenuList {
        item(key = "share") {
            MenuRow(focus, "share", tr("Share"), null, tone = Tone.ACTION, onClick = {
                val f = File(Paths.cache, "game-file-problems.txt").apply {
                    // Every share overwrites the same cache file, so only the latest text is kept
                    // there.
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
                // Display stops at 400 lines, but the shared file always carries the whole text.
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
            // The last step also counts as done while it is selected, so selected = 2 shows "✓" on
            // all three chips, while selected = 1 shows "✓", then "2" highlighted, then "3".
            val done = i < selected || (selected == 2 && i == 2)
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
private fun readyWithProblems(count: Int): String = when {
    // Only exactly one takes the singular wording; zero and negative counts fall through to the
    // plural form.
    count == 1 -> tr("Ready, with 1 problem file")
    else -> tr("Ready, with {arg0} problem files", count)
}
