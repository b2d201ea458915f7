/*
 * Converts one tuning suggestion to and from JSON: json() writes each field under its own property
 * name and the reason as its enum name, and of() reads them back. A missing or mistyped numeric
 * field throws JSONException, which makes TuningStore's saved getter drop the whole stored result.
 */
package site.alrevo.app

import org.json.JSONException
import org.json.JSONObject

/**
 * One saved tuning suggestion with the reason behind it.
 */
data class TuningSuggestion(
    val goal: Int,
    val preset: Int,
    val frameRate: Int,
    val expectedFPS: Double,
    val standardFPS: Double,
    val reason: Reason,
) {
    /**
     * Reasons are stored by constant name, so renaming a constant makes older saves read back as
     * NONE.
     */
    enum class Reason {
        NONE,
        FRAME_RATE,
        MEMORY,
        HEAT,
        LOWEST,
        HIGHER;
    }

    /**
     * The keys here must match the ones of() reads.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("goal", goal)
        .put("preset", preset)
        .put("frameRate", frameRate)
        .put("expectedFPS", expectedFPS)
        .put("standardFPS", standardFPS)
        .put("reason", reason.name)

    companion object {
        /** Parse a saved suggestion; an unknown reason name falls back to NONE. */
        @Throws(JSONException::class)
        fun of(o: JSONObject): TuningSuggestion = TuningSuggestion(
            goal = o.getInt("goal"),
            preset = o.getInt("preset"),
            frameRate = o.getInt("frameRate"),
            expectedFPS = o.getDouble("expectedFPS"),
            standardFPS = o.getDouble("standardFPS"),
            reason = runCatching { Reason.valueOf(o.getString("reason")) }.getOrDefault(Reason.NONE),
        )
    }
}
