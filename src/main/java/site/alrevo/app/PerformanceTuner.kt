package site.alrevo.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.roundToInt

/**
 * Measures the frame rate during play and steps the current performance
 * target's graphics tuning down or up for the next start.
 */
object PerformanceTuner {

    /**
     * The tick runs on the main thread, so the start, stop and sampling state are only touched
     * from there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var samples = mutableListOf<Double>()

    var log: (String) -> Unit = {}

    /** The last result the tuner recorded. */
    val lastResult: String?
        get() = GameSettings.defaults.string("performanceTunerLast")
    /**
     * 0 means no counted tick yet; the warm-up clock starts at the first tick outside the pause
     * menu and flagged states, not at start().
     */
    private var startedAt = 0L
    /**
     * At one tick per 2 s, 150 samples take at least 300 s after the 90 s warm-up, and longer when
     * ticks are skipped.
     */
    private var needed = 150
    private var warmUpMs = 90_000L

    /** One sample every two seconds while running. */
    private val tick = object : Runnable {
        override fun run() {
            sample()
            if (running) handler.postDelayed(this, 2000)
        }
    }

    fun start() {
        // A second call would post a second tick chain and double the sampling rate.
        if (running) return
        // Stay off during benchmark runs.
        if (NativeEnv.get("PG_BENCHMARK") != null) return
        // Without a current target there is nothing to measure against.
        val target = PerformanceTarget.current
        if (target == null) {
            log(if (PerformanceTarget.chosen == null)
                "Performance tuner: off (no goal picked)."
            else
                "Performance tuner: off (graphics changed by hand).")
            return
        }
        log("Performance tuner: measuring this session against ${target.title} " +
            "(${GameSettings.graphicsPreset.title}), judged after ${warmUpMs / 1000} s and " +
            "$needed samples of play.")
        running = true
        samples = mutableListOf()
        // Reset so each start sits through a full warm-up again.
        startedAt = 0L
        handler.postDelayed(tick, 2000)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private fun sample() {
        val rate = Engine.renderedFramesPerSecond()
        // Only sampled outside the pause menu and the flagged game states.
        if (Engine.pauseMenuActive() || (Engine.gameStatus() and 0x3c) != 0) return
        val now = SystemClock.uptimeMillis()
        if (startedAt == 0L) startedAt = now
        // Skip the warm-up period and implausibly low rates.
        if (now - startedAt <= warmUpMs || rate < 5.0) return
        if (Thermal.status >= Thermal.SERIOUS) return   // skip while the device is hot
        samples.add(rate)
        if (samples.size >= needed) {
            judge()
            // stop() clears running, so the tick that called this does not post again.
            stop()
        }
    }

    private fun judge() {
        val target = PerformanceTarget.current ?: return
        val rates = samples.sorted()
        // The upper middle for an even count: 150 sorted samples give index 75.
        val median = rates[rates.size / 2]
        val gs = GameSettings.defaults
        // The stored state is keyed by ordinal, so reordering the targets would attach it to a
        // different target.
        val atCapKey = "performanceTunerAtCap.${target.ordinal}"
        val probeKey = "performanceTunerProbe.${target.ordinal}"
        val lockKey = "performanceTunerLocked.${target.ordinal}"
        if (median < target.floorFPS) {
            // Below the floor: step down; a failed probe locks this target
            // from stepping up again.
            gs.set(atCapKey, 0)
            // The probe flag is set only by a step up, so a drop below the floor on the next
            // judgement locks out further step-ups.
            if (gs.bool(probeKey)) {
                gs.set(lockKey, true)
                gs.set(probeKey, false)
            }
            if (target.canStep(-1)) target.setTuning(target.tuning - 1)
        } else {
            // At or above the floor: after three rounds at the cap, probe
            // one step up unless locked.
            gs.set(probeKey, false)
            // Counts consecutive judgements at or above the cap; one below the cap resets it, so
            // three runs in a row are needed.
            val atCap = if (median >= target.capFPS) gs.int(atCapKey) + 1 else 0
            gs.set(atCapKey, atCap)
            if (atCap >= 3 && !gs.bool(lockKey) && target.canStep(1)) {
                target.setTuning(target.tuning + 1)
                gs.set(probeKey, true)
                gs.set(atCapKey, 0)
            }
        }
        // Read before apply(), so the stored result and the log name the preset that was measured.
        val before = GameSettings.graphicsPreset
        gs.set("performanceTunerLast",
            tr("{arg0} FPS at {arg1}", median.roundToInt(), before.title))
        // Apply the target's tuning, then log what the next start uses.
        target.apply()
        val after = GameSettings.graphicsPreset
        log("Performance tuner: median ${median.roundToInt()} FPS at ${before.title} " +
            "against ${target.title} (needs ${target.floorFPS.toInt()}, cap ${target.capFPS.toInt()}); " +
            "the next start uses ${after.title}" +
            (if (after == before) " (no change)" else "") + ".")
    }
}
