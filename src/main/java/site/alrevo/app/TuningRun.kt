/*
 * TuningRun keeps a device fingerprint fixed at construction and result fields that start at zero,
 * empty or false until set later. json() writes every field under a key matching its property
 * name, and of() reads the same keys back, so a new field must be added to both. of() needs the
 * nine fingerprint keys, while every result key is optional and falls back to its default.
 */
package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject

// One recorded tuning run: the device fingerprint, the benchmark results and the sampled
// measurements, serialized to and from JSON.

data class TuningRun(
    var date: Long,
    val model: String,
    val physicalMB: Int,
    val memoryLimitMB: Int,
    val systemLimitMB: Int,
    val screenHz: Int,
    val preset: Int,
    val width: Int,
    val height: Int,
    var benchmarkFPS: List<Double> = emptyList(),
    var benchmarkSlowMS: List<Double> = emptyList(),
    var samples: Int = 0,
    var medianFPS: Double = 0.0,
    var lowFPS: Double = 0.0,
    var gpuMS: Double = 0.0,
    var peakFootprintMB: Int = 0,
    var minFreeMB: Int = 0,
    var hottest: Int = 0,
    var finished: Boolean = false,
) {
    /**
     * org.json throws JSONException when a double is NaN or infinite, so a medianFPS, lowFPS or
     * gpuMS left at NaN makes this call fail.
     */
    fun json(): JSONObject = JSONObject()
        .put("date", date)
        .put("model", model)
        .put("physicalMB", physicalMB)
        .put("memoryLimitMB", memoryLimitMB)
        .put("systemLimitMB", systemLimitMB)
        .put("screenHz", screenHz)
        .put("preset", preset)
        .put("width", width)
        .put("height", height)
        .put("benchmarkFPS", JSONArray(benchmarkFPS))
        .put("benchmarkSlowMS", JSONArray(benchmarkSlowMS))
        .put("samples", samples)
        .put("medianFPS", medianFPS)
        .put("lowFPS", lowFPS)
        .put("gpuMS", gpuMS)
        .put("peakFootprintMB", peakFootprintMB)
        .put("minFreeMB", minFreeMB)
        .put("hottest", hottest)
        .put("finished", finished)

    companion object {
        // A missing array reads as an empty list.
        private fun doubles(a: JSONArray?): List<Double> = buildList {
            // Returning from the builder lambda ends it early and yields the empty list.
            if (a == null) return@buildList
            // getDouble throws JSONException for an element that cannot be read as a number, so
            // one bad entry fails the whole load.
            for (i in 0 until a.length()) add(a.getDouble(i))
        }

        // A missing fingerprint key such as "model" throws JSONException. For example, an object
        // that only has the fingerprint keys loads with samples 0, empty lists and finished false.
        fun of(o: JSONObject): TuningRun = TuningRun(
            date = o.getLong("date"),
            model = o.getString("model"),
            physicalMB = o.getInt("physicalMB"),
            memoryLimitMB = o.getInt("memoryLimitMB"),
            systemLimitMB = o.getInt("systemLimitMB"),
            screenHz = o.getInt("screenHz"),
            preset = o.getInt("preset"),
            width = o.getInt("width"),
            height = o.getInt("height"),
            benchmarkFPS = doubles(o.optJSONArray("benchmarkFPS")),
            benchmarkSlowMS = doubles(o.optJSONArray("benchmarkSlowMS")),
            samples = o.optInt("samples"),
            medianFPS = o.optDouble("medianFPS", 0.0),
            lowFPS = o.optDouble("lowFPS", 0.0),
            gpuMS = o.optDouble("gpuMS", 0.0),
            peakFootprintMB = o.optInt("peakFootprintMB"),
            minFreeMB = o.optInt("minFreeMB"),
            hottest = o.optInt("hottest"),
            finished = o.optBoolean("finished"),
        )
    }
}
