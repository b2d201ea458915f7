package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/// Page that starts the on-device benchmark and shows its results and
/// suggestions. Nothing is applied until the user taps Apply.
@Composable
fun CustomTuningPage(start: () -> Unit, close: () -> Unit) {
    val saved = TuningStore.saved
    val failed = CustomTuning.lastRunFailed
    // The dim background is drawn before the safe-drawing insets are applied, so it covers the
    // whole screen while the content stays inside the insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0.0f, 0.0f, 0.0f, 0.82f))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(modifier = Modifier
            .widthIn(max = 700.dp)
            .fillMaxWidth()) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(MenuStyle.headerBlue))
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(MenuStyle.selected)
                .padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                Label(MenuStyle.caps(tr("Custom tuning")), MenuStyle.heading(19f, MenuStyle.selectedText))
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Scrolling comes before padding, so the padding scrolls with the content and the
            // panel background stays fixed.
            Column(modifier = Modifier
                .fillMaxWidth()
                .background(MenuStyle.panel)
                .verticalScroll(rememberScrollState(0))
                .padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A failed last run is checked first, so it hides any saved results until the user
                // runs again or dismisses it.
                if (failed) {
                    InfoText(tr("The last Custom tuning run didn't finish, so nothing changed."))
                    // The "Later" action marks the state as seen before closing; remember(close)
                    // keeps the same lambda across recompositions unless close changes.
                    ButtonRow(arrayOf(Triple(tr("Run again"), true, start), Triple(tr("Later"), false, remember(close) { { CustomTuning.seen(); close() } })))
                } else if (saved != null) {
                    val run = saved.run
                    // Memory used is the limit minus the lowest free memory seen, floored at 0,
                    // e.g. 3000 MB limit and 800 MB min free gives 2200. With no free-memory
                    // reading (0 or less), the peak footprint is used instead.
                    val used = if (run.minFreeMB > 0) maxOf(run.memoryLimitMB - run.minFreeMB, 0) else run.peakFootprintMB
                    // Measured FPS is recomputed from the run, and an unknown preset shows an
                    // empty title.
                    InfoText(tr("Measured: about {arg0} FPS at {arg1} ({arg2}p), {arg3} of {arg4} MB of memory used.", TuningAdvice.suggest(run).measuredFPS.toInt(), GraphicsPreset.of(run.preset)?.title ?: "", run.height, used, run.memoryLimitMB), true, 13f)
                    for (suggestion in saved.suggestions) {
                        SuggestionRow(suggestion, run, used)
                    }
                    InfoText((if (saved.applied) (tr("Custom tuning is in use.") + " ") else "") + tr("Suggestions from one test. You can still pick any setting in Advanced graphics."), true, 13f)
                    if (saved.applied) {
                        ButtonRow(arrayOf(Triple(tr("Done"), true, remember(close) { { CustomTuning.seen(); close() } }), Triple(tr("Use standard settings"), false, remember(close) { { TuningStore.useStandard(); close() } }), Triple(tr("Run again"), false, start)))
                    } else {
                        ButtonRow(arrayOf(Triple(tr("Apply"), true, remember(close) { { TuningStore.apply(); close() } }), Triple(tr("Run again"), false, start), Triple(tr("Later"), false, remember(close) { { CustomTuning.seen(); close() } })))
                    }
                } else {
                    InfoText(tr("The game runs its own benchmark for about 4 minutes and measures this iPhone: frame rate, memory and heat. Then it suggests settings for each goal. Nothing changes until you tap Apply."))
                    InfoText(tr("Leave the iPhone alone while it runs. At the end the app closes by itself: open it again to see the results."), true)
                    // Cancel only closes, without calling CustomTuning.seen().
                    ButtonRow(arrayOf(Triple(tr("Start"), true, start), Triple(tr("Cancel"), false, close)))
                }
            }
        }
    }
}

@Composable
private fun ButtonRow(buttons: Array<Triple<String, Boolean, () -> Unit>>) {
    Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for ((title, primary, action) in buttons) {
            // The wrapper is remembered per action, so a new lambda is made only when the action
            // changes.
            MenuButton(title, primary = primary, padding = PaddingValues(16.dp, 8.dp), action = remember(action) { { action() } })
        }
    }
}

@Composable
private fun InfoText(text: String, dim: Boolean = false, size: Float = 15f) {
    Label(text, MenuStyle.body(size, if (dim) MenuStyle.dimText else MenuStyle.text), maxLines = 8)
}

/// One suggestion per goal: preset, resolution, frame rate, and the
/// expected FPS. When it differs from the usual pick because of what
/// the benchmark measured, the row says why.
@Composable
private fun SuggestionRow(suggestion: TuningSuggestion, run: TuningRun, usedMB: Int) {
    // The goal is an index into PerformanceTarget.entries; a value outside that range throws.
    val target = PerformanceTarget.entries[suggestion.goal]
    // A preset id that GraphicsPreset.of doesn't match falls back to PERFORMANCE.
    val preset = GraphicsPreset.of(suggestion.preset) ?: GraphicsPreset.PERFORMANCE
    val height = GraphicsConfiguration.size(preset, 0, Screen.width, Screen.nativeHeight, GameSettings.matchScreenShape).second.toInt()
    val reason = when (suggestion.reason) {
        TuningSuggestion.Reason.NONE -> null
        TuningSuggestion.Reason.FRAME_RATE -> tr("Lower than the usual pick for this iPhone: that one would run at about {arg0} FPS here.", suggestion.standardFPS.toInt())
        TuningSuggestion.Reason.MEMORY -> tr("Lower: the test used {arg0} of {arg1} MB, little room for more detail.", usedMB, run.memoryLimitMB)
        TuningSuggestion.Reason.HEAT -> tr("Lower: the iPhone got hot during the test, and long sessions run hotter.")
        // The FPS target uses the high-refresh variant only when the measured screen rate is at
        // least 120 Hz.
        TuningSuggestion.Reason.LOWEST -> tr("Even the lowest setting would stay under {arg0} FPS here.", TuningAdvice.target(target, run.screenHz >= 120).toInt())
        TuningSuggestion.Reason.HIGHER -> tr("Higher than the usual pick for this iPhone: the test showed room to spare.")
    }
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(MenuStyle.row)
        .padding(horizontal = 10.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column {
                Label(MenuStyle.caps(target.title), MenuStyle.heading(17f))
                Label(tr("About {arg0} FPS", suggestion.expectedFPS.toInt()), MenuStyle.body(13f, MenuStyle.dimText))
            }
            Spacer(modifier = Modifier.weight(1f))
            Label("${preset.title} · ${height}p · ${GameSettings.frameRateTitle(suggestion.frameRate)}", MenuStyle.body(15f))
        }
        if (reason != null) {
            // HIGHER is good news, so it is shown dimmed; every other reason uses the warning
            // colour.
            Label(reason, MenuStyle.body(12f, if (suggestion.reason == TuningSuggestion.Reason.HIGHER) MenuStyle.dimText else MenuStyle.warning), maxLines = 2)
        }
    }
}
