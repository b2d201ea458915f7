package site.alrevo.app

import kotlin.math.max
import kotlin.math.min

/**
 * Suggests a graphics preset for every performance target from one benchmark run, using a
 * cost model: scene cost scales with pixel count and with a per-preset GPU weight, CPU cost
 * with a per-preset scene weight, so
 *
 *   fps(preset) = 1000 / max( scene_ms * pixels / basePixels * gpuFactor / baseGpuFactor,
 *                             cpu_ms * sceneFactor / baseSceneFactor,
 *                             0.1 )
 *
 * with cpu_ms taken from the measured frame time, trimmed by 15% when the GPU already takes
 * most of the frame.
 */
object TuningAdvice {
    data class Advice(
        val suggestions: List<TuningSuggestion>,
        val ceiling: Int,
        val measuredFPS: Double
    )

    /** Cost factors relative to Performance. */
    private val cost: Map<GraphicsPreset, Pair<Double, Double>> = mapOf(
        // preset to (sceneCostFactor, gpuCostFactor)
        GraphicsPreset.LITE to (0.85 to 0.90),
        GraphicsPreset.BATTERY to (1.0 to 1.0),
        GraphicsPreset.PERFORMANCE to (1.0 to 1.0),
        GraphicsPreset.BALANCED to (1.10 to 1.20),
        GraphicsPreset.QUALITY to (1.25 to 1.45),
        GraphicsPreset.ULTRA to (1.40 to 1.85),
        GraphicsPreset.MAX to (1.70 to 2.40),
    )

    fun suggest(run: TuningRun): Advice {
        val double120 = run.screenHz >= 120
        val ladder = GraphicsPreset.available
        val current = GraphicsPreset.of(run.preset) ?: GraphicsPreset.PERFORMANCE
        /**
         * A preset missing from the ladder is treated as index 0.
         */
        val currentIndex = max(ladder.indexOf(current), 0)
        val ladderTop = ladder.size - 1

        // The measured rate is the lower of the median benchmark sample and the reported median.
        val sortedAverages = run.benchmarkFPS.filter { it > 0 }.sorted()
        /**
         * For an even count this picks the upper middle sample, so [40, 50, 60, 70] gives 60.
         */
        val typical = if (sortedAverages.isEmpty()) 0.0 else sortedAverages[sortedAverages.size / 2]
        /**
         * Non-positive rates are dropped; if none remain, measured is 0 and the frame time falls
         * back to 1000 ms.
         */
        val measured = listOf(typical, run.medianFPS).filter { it > 0 }.minOrNull() ?: 0.0
        val frameMS = if (measured > 0) 1000.0 / measured else 1000.0
        /**
         * GPU time counts only above 10% of the frame and is capped at the frame; otherwise 65% of
         * the frame is assumed. At 50 fps (20 ms) with gpuMS 19, sceneMS is 19, at least 18, so
         * cpuMS becomes 17.
         */
        val sceneMS = if (run.gpuMS > frameMS * 0.1) min(run.gpuMS, frameMS) else frameMS * 0.65
        // When the GPU takes most of the frame, the CPU share is taken as less than the frame time.
        val cpuMS = if (sceneMS >= frameMS * 0.9) frameMS * 0.85 else frameMS

        fun candidatePixels(preset: GraphicsPreset): Double {
            val (w, h) = GraphicsConfiguration.size(preset, 0, Screen.width, Screen.nativeHeight, GameSettings.matchScreenShape)
            return w.toDouble() * h.toDouble()
        }
        val basePixels = if (run.width > 0 && run.height > 0) {
            run.width.toDouble() * run.height.toDouble()
        } else {
            candidatePixels(current)
        }
        val baseFactors = cost[current] ?: (1.0 to 1.0)

        fun predicted(index: Int): Double {
            val preset = ladder[index]
            val (sceneFactor, gpuFactor) = cost[preset] ?: (1.0 to 1.0)
            val gpu = sceneMS * candidatePixels(preset) / basePixels * gpuFactor / baseFactors.second
            val cpu = cpuMS * sceneFactor / baseFactors.first
            // The 0.1 ms floor caps any prediction at 10000 fps.
            val effective = maxOf(gpu, cpu, 0.1)
            return 1000.0 / effective
        }

        // Memory headroom limits how far above the current preset suggestions may go. If the
        // run came close to the cap, retreat one step; a tight but not critical headroom keeps
        // the current preset and still counts as memory-bound.
        val limit = max(run.memoryLimitMB, 1).toDouble()
        val hasMemoryData = run.minFreeMB > 0 || run.peakFootprintMB > 0
        /**
         * Minimum free memory takes precedence over limit minus peak footprint.
         */
        val headroom = if (run.minFreeMB > 0) run.minFreeMB.toDouble() else limit - run.peakFootprintMB.toDouble()
        var memoryWarn = false
        var ceiling: Int
        if (!hasMemoryData) {
            ceiling = currentIndex
        } else if (headroom < limit * 0.12 || headroom < 200) {
            memoryWarn = true
            ceiling = max(currentIndex - 1, 0)
        } else if (headroom < limit * 0.30) {
            memoryWarn = true
            ceiling = currentIndex
        } else {
            val cap = if (headroom >= limit * 0.45) 2 else 1
            ceiling = min(currentIndex + cap, ladderTop)
        }

        // Low memory limits keep suggestions at or below the current preset.
        if (run.memoryLimitMB < 2600) {
            ceiling = min(ceiling, currentIndex)
        }

        // A hot device keeps suggestions at or below the current preset.
        if (run.hottest >= Thermal.SERIOUS) ceiling = min(ceiling, currentIndex)

        val suggestions = ArrayList<TuningSuggestion>()
        /**
         * Targets are walked in entries order, so each later target never gets a higher preset
         * than the one before.
         */
        var lowerAnchor = ladderTop // each target is capped at the preset chosen for the previous one
        for (target in PerformanceTarget.entries) {
            val (fps, rate) = need(target, double120)
            val top = min(ceiling, lowerAnchor)
            // Pick the highest preset within reach whose predicted rate meets the target.
            var efficient: Int? = null
            // The last match wins, giving the highest qualifying index even if predictions are not
            // monotonic.
            for (index in 0..top) {
                if (predicted(index) >= fps) efficient = index
            }
            var reason = TuningSuggestion.Reason.NONE
            var index = efficient ?: 0
            // LOWEST is set only when even the lowest preset misses the minimum acceptable rate.
            // For Balanced, a prediction of 62 misses 64 but stays NONE.
            if (efficient == null && predicted(0) < this.target(target, double120)) {
                reason = TuningSuggestion.Reason.LOWEST
            }
            if (run.hottest >= Thermal.SERIOUS && target == PerformanceTarget.QUALITY && index > 0) {
                index -= 1
                reason = TuningSuggestion.Reason.HEAT
            }
            // The anchor includes the heat step-down, so later targets are capped by it too.
            lowerAnchor = index

            // On high-refresh panels, Performance falls back to 60 Hz when the chosen preset
            // can't reach 75 fps.
            val outputFps = if (target == PerformanceTarget.PERFORMANCE && double120 &&
                predicted(index) < 75
            ) {
                60
            } else {
                rate
            }
            // Explain why the suggestion differs from the target's standard preset.
            val def = target.standardIndex(currentIndex)
            if (reason == TuningSuggestion.Reason.NONE) {
                if (index < def) {
                    reason = when {
                        // MEMORY applies only when the standard preset lies above the ceiling and
                        // would still have met the rate.
                        memoryWarn && def > ceiling && predicted(def) >= fps -> TuningSuggestion.Reason.MEMORY
                        run.hottest >= Thermal.SERIOUS && def > ceiling -> TuningSuggestion.Reason.HEAT
                        else -> TuningSuggestion.Reason.FRAME_RATE
                    }
                } else if (index > def) {
                    reason = TuningSuggestion.Reason.HIGHER
                }
            }
            suggestions.add(
                TuningSuggestion(
                    goal = target.ordinal,
                    preset = ladder[index].raw,
                    frameRate = outputFps,
                    expectedFPS = minOf(predicted(index), (if (outputFps == 0) max(run.screenHz, 60) else outputFps).toDouble()),
                    standardFPS = minOf(predicted(min(def, ladderTop)), (if (rate == 0) max(run.screenHz, 60) else rate).toDouble()),
                    reason = reason
                )
            )
        }
        return Advice(suggestions, ceiling, measured)
    }

    /** Required frame rate and display rate per target; a display rate of 0 means the panel's own rate. */
    internal fun need(goal: PerformanceTarget, highRefresh: Boolean): Pair<Double, Int> = when (goal) {
        // Required rates sit above the minimums in target(), for example 34 against 30.
        PerformanceTarget.QUALITY -> 34.0 to 30
        PerformanceTarget.BALANCED -> 64.0 to 60
        PerformanceTarget.PERFORMANCE -> if (highRefresh) 96.0 to 0 else 72.0 to 60
    }

    /** Lowest acceptable frame rate per target. */
    internal fun target(goal: PerformanceTarget, highRefresh: Boolean): Double =
        listOf(30.0, 60.0, if (highRefresh) 90.0 else 60.0)[goal.ordinal]
}
