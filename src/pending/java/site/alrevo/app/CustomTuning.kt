package site.alrevo.app

import android.os.Handler
import android.os.Looper
import android.system.Os
import android.system.OsConstants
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

        /** Start sampling; idempotent. */
        fun start(log: (String) -> Unit) {
            // A second start would post a second loop and double the tick rate.
            if (started) return
            started = true
            log("Custom tuning: the benchmark is on screen; sampling frame rate, memory and heat every second.")
            handler.post(object : Runnable {
                // The loop has no stop condition and reposts itself 1000 ms after each tick.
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
    private val benchmarksFolder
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
        GraphicsConfiguration.setBenchmarkPreset(preset)
        // Run the benchmark with its own settings and no pass, iteration or frame limits.
        NativeEnv.set("PG_BENCHMARK", "1")
        NativeEnv.set("PG_BENCHMARK_OWN_SETTINGS", "1")
        for (k in listOf("PG_BENCHMARK_PASS", "PG_BENCHMARK_ITERATIONS", "PG_BENCHMARK_FRAME_LIMIT")) {
            NativeEnv.unset(k)
        }
        // The format is "startMillis,presetRaw". launched() splits it on the comma.
        GameSettings.defaults.set("$MARKER", "${System.currentTimeMillis()},${preset.raw}")
        GameSettings.defaults.remove("$FAILED")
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
        GraphicsConfiguration.setBenchmarkPreset(null)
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
        val startedLog = GameSettings.defaults.string(MARKER) ?: return
        // The marker is removed before anything else, so each armed run is processed at most once,
        // even if processing stops part-way.
        GameSettings.defaults.remove(MARKER)
        // A run was armed last time.
        GameSettings.markBootInterrupted()
        val parts = startedLog.split(",")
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
