package site.alrevo.app

import android.os.Handler
import android.os.Looper
import android.system.Os
import android.system.OsConstants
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
import java.io.File
import kotlin.math.abs
import org.json.JSONObject

/**
 * A custom tuning run launches the game's own benchmark on the tier's recommended
 * preset with the frame rate unlocked, and samples frame rate, memory and heat while
 * it is on screen. On the next launch the benchmark results and the samples are
 * turned into graphics preset and frame rate suggestions.
 */
object CustomTuning {
    /** Readings accumulated over the on-screen run, persisted every few ticks. */
    private class Sampler(private val run: TuningRun) {
        /**
         * Posting to the main looper runs every tick on the main thread, so the sampler's lists
         * and counters are only touched from there.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val fps = mutableListOf<Double>()
        private var ticks = 0
        private var started = false

        /** Ends the loop. */
        fun stop() = handler.removeCallbacksAndMessages(null)

        /** Start sampling; idempotent. */
        fun start(log: (String) -> Unit) {
            // A second start would post a second loop and double the tick rate.
            if (started) return
            started = true
            log("Custom tuning: the benchmark is on screen; sampling frame rate, memory and heat every second.")
            handler.post(object : Runnable {
                // The loop reposts itself 1000 ms after each tick, until stop.
                override fun run() { tick(); handler.postDelayed(this, 1000) }
            })
        }

        private fun tick() {
            ticks++
            // Only count frame rates of at least 5 while game status bit 0x10 is clear.
            val rate = Engine.renderedFramesPerSecond()
            if (rate >= 5.0 && Input.gameStatus().and(0x10) == 0) fps.add(rate)
            // The second field of statm is resident pages. For example, 250000 pages × 4096-byte
            // pages is 1,024,000,000 bytes, or 976 MB. Any read or parse failure gives 0.
            val residentBytes = runCatching {
                File("/proc/self/statm").readText()
                    .split(" ")[1].toLong() * Os.sysconf(OsConstants._SC_PAGESIZE)
            }.getOrDefault(0L)
            val residentMB = (residentBytes / (1024 * 1024)).toInt()
            run.peakFootprintMB = maxOf(run.peakFootprintMB, residentMB)
            // The limit is taken from a fresh probe on every tick, not from the run record.
            val free = DeviceTier.probe().memoryLimitMB - residentMB
            if (free > 0) {
                // Zero means no reading yet, so the first positive value replaces it. A free value
                // of zero or less is never recorded.
                run.minFreeMB = if (run.minFreeMB == 0) free else minOf(run.minFreeMB, free)
            }
            run.hottest = maxOf(run.hottest, Thermal.status)
            // The record is saved every fifth tick, about every 5 s. A run killed mid-way loses at
            // most the last four ticks.
            if (ticks % 5 == 0) save()
        }

        private fun save() {
            run.samples = fps.size
            run.medianFPS = percentile(fps, 0.5)
            // The tenth-percentile rate, reported as the run's low.
            run.lowFPS = percentile(fps, 0.1)
            // Write failures are dropped, so a run keeps sampling even when it can't persist.
            runCatching { File(Paths.documents, "custom-tuning-run.json").writeText(run.json().toString()) }
        }
    }

    private var sampler: Sampler? = null

    /** True while a custom tuning run is armed. */
    var isRunning = false
        private set

    // Prefs keys.
    private const val MARKER = "customTuningRunStarted"    // "time,presetRaw" while armed
    private const val FAILED = "customTuningFailed"        // last run didn't finish

    // The on-disk record the sampler keeps during the run.
    private val progress get() = File(Paths.documents, "custom-tuning-run.json")

    /** The folder the game writes its benchmark results to. */
    val benchmarksFolder
        get() = File(Paths.documents, "userdata/Documents/Rockstar Games/GTA V/Benchmarks")

    /** The newest Benchmark-* file written at/after the run started, if any. */
    private fun newestBenchmark(after: Long): File? = benchmarksFolder
        .listFiles { f -> f.name.startsWith("Benchmark-") &&
            f.lastModified() >= after - 5000 }
        ?.maxByOrNull { it.lastModified() }

    /** Arm a run: pin the benchmark to the tier's recommended preset, switch the
     *  engine to the benchmark, and start a sampler for the coming launch. */
    fun begin(log: (String) -> Unit) {
        val tier = GameSettings.tier
        val preset = tier.recommended
        isRunning = true
        GraphicsConfiguration.benchmarkPreset = preset
        // Run the benchmark with its own settings and no pass, iteration or frame limits.
        NativeEnv.set("PG_BENCHMARK", "1")
        NativeEnv.set("PG_BENCHMARK_OWN_SETTINGS", "1")
        for (k in listOf("PG_BENCHMARK_PASS", "PG_BENCHMARK_ITERATIONS", "PG_BENCHMARK_FRAME_LIMIT")) {
            NativeEnv.unset(k)
        }
        // The format is "startMillis,presetRaw". launched() splits it on the comma.
        GameSettings.defaults.set(MARKER, "${System.currentTimeMillis()},${preset.raw}")
        GameSettings.defaults.remove(FAILED)
        // Deleting the record stops the next launch from reading a previous run's samples.
        progress.delete()
        sampler = Sampler(baseRun(preset))
        log("Custom tuning: the game's benchmark on ${preset.title} (${tier.summary}), " +
            "frame rate unlocked; the engine sees the benchmark switch: " +
            "${if (NativeEnv.get("PG_BENCHMARK") != null) "yes" else "no"}.")
    }

    /** Called right after the engine is configured (benchmark paths set or not). */
    fun engineConfigured(started: Boolean, log: (String) -> Unit) {
        // Clear the benchmark preset pin.
        GraphicsConfiguration.benchmarkPreset = null
        // The run is disarmed here so the next launch finds no marker and doesn't report a failed
        // run.
        if (!started) {
            isRunning = false
            NativeEnv.unset("PG_BENCHMARK")
            NativeEnv.unset("PG_BENCHMARK_OWN_SETTINGS")
            GameSettings.defaults.remove(MARKER)
            sampler = null
            log("Custom tuning: the game didn't start, so the benchmark didn't run.")
        }
    }

    /** The game is showing: if a run is armed, start sampling. */
    fun gameShown(log: (String) -> Unit) {
        sampler?.start(log)
    }

    /** A plan is waiting to be reviewed, or the last run failed. */
    val hasNews: Boolean
        get() = TuningStore.saved?.unseen == true || GameSettings.defaults.bool(FAILED)
    /** The last run didn't finish (for the tuning screen). */
    val lastRunFailed: Boolean get() = GameSettings.defaults.bool(FAILED)

    /** Notes from the last run, collected on launch for the menu to log. */
    private val launchNotes = mutableListOf<String>()

    /** On the next launch after an armed run, read the benchmark results the game left
     *  and turn them, with the samples, into graphics/FPS suggestions. */
    fun launched() {
        // A launch is a new start, also in a process that ran the benchmark: nothing stays armed.
        isRunning = false
        sampler?.stop()
        sampler = null
        NativeEnv.unset("PG_BENCHMARK")
        NativeEnv.unset("PG_BENCHMARK_OWN_SETTINGS")
        val marker = GameSettings.defaults.string(MARKER) ?: return
        // The marker is removed before anything else, so each armed run is processed at most once,
        // even if processing stops part-way.
        GameSettings.defaults.remove(MARKER)
        // A run was armed last time.
        GameSettings.markBootInterrupted()
        val parts = marker.split(",")
        // A malformed time gives 0, and then any Benchmark- file counts as newer.
        val runDate = parts.getOrNull(0)?.toLongOrNull() ?: 0L
        val preset = parts.getOrNull(1)?.toIntOrNull()?.let { GraphicsPreset.of(it) }
            ?: GameSettings.tier.recommended
        // Start from the sampler's saved record; if none was saved, fall back to a
        // base record.
        val run = runCatching {
            // A missing or unreadable record throws and falls back to the base record.
            TuningRun.of(JSONObject(progress.readText()))
        }.getOrNull() ?: baseRun(preset)
        // The marker's time replaces the sampler's creation time.
        run.date = runDate

        // Finished if the game's own benchmark wrote pass results.
        val results = newestBenchmark(runDate)
        if (results != null) {
            val parsed = parse(results.readText())
            val passes = parsed.first
            val slowdowns = parsed.second
            run.benchmarkFPS = passes
            run.benchmarkSlowMS = slowdowns
            // A results file with no parsable pass line still leaves the run unfinished.
            run.finished = passes.isNotEmpty()
        }
        if (!run.finished) {
            // No benchmark results: the run didn't finish.
            GameSettings.defaults.set(FAILED, true)
            launchNotes.add("Custom tuning: the last run didn't finish (no benchmark " +
                "results; ${run.samples} samples). Nothing changed.")
            // The saved plan is left as it was.
            return
        }

        RunEnd.playing(false)
        val report = TuningAdvice.suggest(run)
        TuningStore.saved = TuningStore.Saved(run, report.suggestions, report.ceiling)
        val ladder = GraphicsPreset.available
        val advice = report.suggestions.joinToString("; ") { s ->
            "${PerformanceTarget.entries[s.goal].title} ${GraphicsPreset.of(s.preset)?.title} at " +
                "${GameSettings.frameRateTitle(s.frameRate)} " +
                "(about ${s.expectedFPS.toInt()} FPS, ${s.reason})"
        }
        val passFPS = run.benchmarkFPS.joinToString("/") { "%.0f".format(it) }
        val summary = "Custom tuning: benchmark passes ${passFPS} FPS, app samples " +
            "median %.0f (10%% %.0f) FPS over ${run.samples} s, peak ${run.peakFootprintMB} of " +
            "${run.memoryLimitMB} MB (least free ${run.minFreeMB} MB), hottest " +
            "${run.hottest}; ceiling ${ladder[report.ceiling.coerceAtMost(ladder.size - 1)].title}. " +
            "Suggests: $advice."
        // format() runs after interpolation. "%%" yields a literal %, and the two %.0f take the
        // median and the low in that order.
        launchNotes.add(summary.format(run.medianFPS, run.lowFPS))
    }

    /** Drain the pending launch notes. */
    fun takeLaunchNotes(): List<String> = launchNotes.toList().also { launchNotes.clear() }

    /** The user saw the tuning screen: clear the unseen-plan and failure badges. */
    fun seen() {
        GameSettings.defaults.remove(FAILED)
        // The plan is only written back when it was still unseen.
        TuningStore.saved?.takeIf { it.unseen }?.let { it.unseen = false; TuningStore.saved = it }
    }

    /** Parse a `Benchmark-*.txt` the game's benchmark leaves: a value per "Pass" line
     *  under "Frames Per Second", and the 90% frame time (ms) of each
     *  "Percentiles in ms for pass" section. Tolerant: never throws on shape. */
    fun parse(text: String): Pair<List<Double>, List<Double>> {
        val passes = mutableListOf<Double>()      // "Pass N, ..."
        val slowFrames = mutableListOf<Double>()  // 90th percentile frame time per pass, in ms
        var section = ""
        for (line in text.lines()) {
            val t = line.trim()
            when {
                t.startsWith("Frames Per Second") -> section = "fps"
                // These headers end the current section, so later "Pass" or "90%" lines aren't
                // misread.
                t.startsWith("Time in milliseconds") || t.startsWith("Frames under") ||
                    t.startsWith("===") -> section = ""
                t.startsWith("Percentiles in ms for pass") -> section = "percentiles"
                section == "fps" && t.startsWith("Pass ") -> {
                    // The fourth comma-separated field, if it is a finite number.
                    val fields = t.split(",")
                    // For example, "Pass 1, 12.3, 45.6, 60.2" yields 60.2. The bound rejects
                    // infinities and NaN, because NaN fails every comparison.
                    fields.getOrNull(3)?.trim()?.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
                        ?.let { passes.add(it) }
                }
                section == "percentiles" && t.startsWith("90%") -> {
                    // The value after the "90%" label.
                    t.drop(4).trim(',', ' ', '\t').toDoubleOrNull()
                        ?.let { slowFrames.add(it) }
                }
            }
        }
        return passes to slowFrames
    }

    /** The run's record before any sample lands. */
    private fun baseRun(preset: GraphicsPreset): TuningRun {
        val tier = GameSettings.tier
        val (w, h) = GraphicsConfiguration.size(preset, 0, Screen.width, Screen.nativeHeight,
            GameSettings.matchScreenShape)
        return TuningRun(System.currentTimeMillis(), tier.model, tier.physicalMemoryMB,
            tier.memoryLimitMB, tier.systemLimitMB, Screen.maxRefreshRate, preset.raw, w, h)
    }

    /** The value at fraction `p` of the sorted values; 0.0 when there are none. */
    fun percentile(values: List<Double>, p: Double): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        // For example, with 10 values, p 0.5 takes index 5 and p 0.1 takes index 1. minOf keeps p
        // 1.0 in range.
        return sorted[minOf(sorted.size - 1, (sorted.size * p).toInt())]
    }
}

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
            MenuButton(title, filled = primary, contentPadding = PaddingValues(16.dp, 8.dp), onClick = remember(action) { { action() } })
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
