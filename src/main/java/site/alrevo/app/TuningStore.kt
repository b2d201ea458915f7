package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * The player's customised performance profile — the tuning suggestions from one
 * tuning run on this device, stored as JSON in the game's defaults.
 */
object TuningStore {

    /**
     * What one tuning run measured and suggested.
     */
    data class Saved(
        val run: TuningRun,
        val suggestions: List<TuningSuggestion>,
        val ceiling: Int,
        var applied: Boolean = false,
        var unseen: Boolean = true,  // cleared once the result is applied
    )

    private const val KEY = "customTuning"

    /**
     * The saved tuning result if it is applied, its run finished, and it still matches
     * this device's model and memory limit (within a tenth of the measured limit);
     * null otherwise.
     */
    fun active(): Saved? {
        val s = saved ?: return null
        val tier = GameSettings.tier
        return s.takeIf {
            it.applied && it.run.finished && it.run.model == tier.model
                && abs(it.run.memoryLimitMB - tier.memoryLimitMB) <= maxOf(it.run.memoryLimitMB / 10, 1)
        }
    }

    /**
     * Marks the saved result as applied and seen, then resets every target's tuning.
     */
    fun apply() {
        val s = saved ?: return
        s.applied = true
        s.unseen = false
        saved = s
        for (target in PerformanceTarget.entries) {
            target.resetTuning()
        }
    }

    /**
     * The customized profile, reconstructed from the stored blob — null when nothing
     * is stored or the stored result can't be parsed.
     */
    var saved: Saved?
        get() {
            val blob = GameSettings.defaults.string(KEY) ?: return null
            return runCatching {
                val json = JSONObject(blob)
                val suggestions = json.getJSONArray("suggestions")
                Saved(
                    run = TuningRun.of(json.getJSONObject("run")),
                    suggestions = List(suggestions.length()) {
                        TuningSuggestion.of(suggestions.getJSONObject(it))
                    },
                    ceiling = json.getInt("ceiling"),
                    applied = json.optBoolean("applied"),
                    unseen = json.optBoolean("unseen", true),
                )
            }.getOrNull()
        }
        set(value) {
            GameSettings.defaults.set(KEY, value?.let { s ->
                JSONObject()
                    .put("run", s.run.json())
                    .put("suggestions", JSONArray(s.suggestions.map { it.json() }))
                    .put("ceiling", s.ceiling)
                    .put("applied", s.applied)
                    .put("unseen", s.unseen)
                    .toString()
            })
        }

    /** Stop using the tuned setup — keep the measured profile, go back to the stock defaults. */
    fun useStandard() {
        val s = saved ?: return
        s.applied = false
        saved = s
        for (target in PerformanceTarget.entries) {
            target.resetTuning()
        }
    }
}
