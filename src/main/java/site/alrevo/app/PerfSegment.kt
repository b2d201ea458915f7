package site.alrevo.app

import kotlin.math.ceil
import kotlin.math.max

/**
 * One aggregated span of play, folded out of the samples as they arrive.
 */
internal class PerfSegment(
    val key: String? = "",
    private val setup: Map<String, Any>? = emptyMap()
) {
    private val fps = mutableListOf<Double>()

    // Frame-time histogram in whole milliseconds; the last bucket is 100 ms+.
    private val gaps = LongArray(BUCKETS)
    private var gapsMs = 0.0
    private var maxThermal = 0
    private var seriousTicks = 0
    private var hotTicks = 0
    private var controllerTicks = 0

    fun add(
        rate: Double,
        histogram: IntArray,
        ms: Double,
        thermal: Int,
        hotStep: Int,
        controller: Boolean
    ) {
        fps.add(rate)
        // Counts are read as unsigned 32-bit, so -1 adds 4294967295; entries past the last bucket
        // are dropped.
        for (i in histogram.indices) if (i < gaps.size) gaps[i] += histogram[i].toLong() and 0xFFFFFFFFL
        gapsMs += ms
        maxThermal = maxOf(maxThermal, thermal)
        if (thermal >= 2) seriousTicks++
        if (hotStep > 0) hotTicks++
        if (controller) controllerTicks++
    }

    // Frame time in ms at quantile q of the histogram; the last bucket reads as 100.
    private fun gap(q: Double, frames: Long): Double {
        // The rank of the wanted frame, at least 1, e.g. 1000 frames at q 0.99 gives the 990th.
        val target = max(1L, ceil(frames * q).toLong())
        var seen = 0L
        for (i in gaps.indices) {
            seen += gaps[i]
            // i + 0.5 is the middle of the 1 ms bucket, so no result is ever below 0.5.
            if (seen >= target) return if (i == gaps.size - 1) 100.0 else i + 0.5
        }
        return 100.0
    }

    fun summary(mode: String): Map<String, Any>? {
        // Samples come every 10 seconds, so 12 samples make two minutes.
        if (fps.size < 12) return null // Under two minutes of samples.
        val sorted = fps.sorted()
        // Setup keys go in first; any of the same name is overwritten below.
        val out = HashMap<String, Any>(setup.orEmpty())
        out["mode"] = mode
        out["minutes"] = (fps.size * 10.0) / 60.0
        // Index size / 20, e.g. 40 samples reads sorted[2].
        out["p5_fps"] = sorted[sorted.size / 20] // fps at the 5th percentile of samples.
        out["max_thermal"] = listOf("nominal", "fair", "serious", "critical")[minOf(3, maxThermal)]
        out["serious_share"] = seriousTicks.toDouble() / fps.size
        out["hot_step_share"] = hotTicks.toDouble() / fps.size
        // True only when more than half the samples had a controller.
        out["controller"] = controllerTicks * 2 > fps.size

        val frames = gaps.sum()
        // Below 600 frames the histogram is too thin for percentiles.
        if (frames >= 600 && gapsMs > 0) {
            // e.g. 1200 frames over 20000 ms gives 60 fps.
            out["avg_fps"] = frames / (gapsMs / 1000.0)
            out["frames"] = frames
            val p99 = gap(0.99, frames)
            out["frame_ms_p50"] = gap(0.5, frames)
            out["frame_ms_p95"] = gap(0.95, frames)
            out["frame_ms_p99"] = p99
            // The slowest 1% of frames, as FPS.
            out["low1_fps"] = 1000.0 / p99
            // Share of frames taking 34 ms or longer.
            var rough = 0L
            // Buckets 34 to 100 hold frames of 34 ms and up, the last one 100 ms and over.
            for (i in 34 until gaps.size) rough += gaps[i]
            out["slow_frames_share"] = rough.toDouble() / frames
        } else {
            out["avg_fps"] = sorted.average() // Too few frames recorded: average of the samples.
        }
        return out
    }

    companion object {
        const val BUCKETS = 101
    }
}
