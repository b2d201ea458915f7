package site.alrevo.app

/**
 * The three performance goals a player can pick, from best picture to
 * highest frame rate.
 */
internal enum class PerformanceTarget {
    /** The best picture this device can hold. */
    QUALITY,

    /** Twice the frame rate, nearly all the detail. */
    BALANCED,

    /** As fast as the display goes; less detail. */
    PERFORMANCE;

    /** How many presets below the recommendation this goal starts. */
    private val stepsDown: Int
        get() = listOf(0, 2, 3)[ordinal]

    /** A short card caption that names what this goal costs. */
    val detail: String
        get() = when (this) {
            QUALITY -> tr("The best picture this iPhone can keep smooth. Sharper textures, longer draw distance, busier streets.")
            BALANCED -> tr("Twice the frame rate with most of the detail. The pick for most players.")
            PERFORMANCE -> tr("As fast as the screen goes. Less detail, no stutters, and it stays steady when the phone gets warm.")
        }

    /** What the goal means in play, for the rows that show it. */
    val goal: String
        get() = when (this) {
            QUALITY -> tr("About 30 FPS")
            BALANCED -> tr("About 60 FPS")
            PERFORMANCE -> if (highRefresh) tr("Up to 120 FPS") else tr("Steady 60 FPS")
        }

    /** Store this target's slider offset. */
    fun setTuning(v: Int) {
        // Keys end in the ordinal, so reordering the enum hands saved tuning to another target.
        GameSettings.defaults.set("performanceTuning.$ordinal", v)
    }

    /** Forget this target's tuning and the state layered with it. */
    fun resetTuning() {
        // All four groups share the ordinal suffix and are cleared together.
        for (group in listOf(
            "performanceTuning.",
            "performanceTunerAtCap.",
            "performanceTunerProbe.",
            "performanceTunerLocked."
        )) {
            GameSettings.defaults.remove(group + ordinal)
        }
    }

    /** The asset name the card paints with. */
    val image: String
        get() = listOf("opt-quality-card", "opt-balanced-card", "opt-performance-card")[ordinal]

    /** Where the defaults put this target, counted down from the [recommended] index. */
    fun standardIndex(recommended: Int): Int = maxOf(recommended - stepsDown, 0)

    /** The short name. */
    val title: String
        get() = listOf(tr("Quality"), tr("Balanced"), tr("Performance"))[ordinal]

    /** The setup this target has learned, or the standard one when there is none. */
    private fun range(): Span {
        val allowed = GameSettings.tier.allowed
        // indexOf gives -1 when the recommended preset is not allowed; that reads as index 0.
        val recommended = allowed.indexOf(GameSettings.tier.recommended).coerceAtLeast(0)
        val tuning = TuningStore.active()
        val solved = tuning?.suggestions?.firstOrNull { it.goal == ordinal }
        // -1 when there is no suggestion for this goal, its preset is unknown, or it is not
        // allowed.
        val measured = solved?.let { GraphicsPreset.of(it.preset) }?.let(allowed::indexOf) ?: -1
        return if (tuning != null && solved != null && measured >= 0) {
            // Ceiling is at least measured and at most the last allowed index, e.g. measured 4,
            // ceiling 9, six presets gives 4..5.
            Span(
                measured,
                minOf(maxOf(tuning.ceiling, measured), allowed.size - 1),
                solved.frameRate
            )
        } else {
            // e.g. recommended 3 gives BALANCED the span 1..3 with no fixed rate.
            val start = standardIndex(recommended)
            Span(start, recommended, null)
        }
    }

    /** Whether this target's slider can move one step in [direction]. */
    fun canStep(direction: Int): Boolean {
        val (start, ceiling, _) = range()
        // tuning is an offset from start; level is the absolute preset index.
        val level = start + tuning
        // Going down stops at 0, not at start; any direction of 0 or more counts as up.
        return if (direction < 0) level > 0 else level < ceiling
    }

    /** The lowest frame rate this goal should hold. */
    val floorFPS: Double
        get() = listOf(27.0, 52.0, if (highRefresh) 90.0 else 56.0)[ordinal]

    /** The saved slider offset for this target. */
    val tuning: Int
        get() = GameSettings.defaults.int("performanceTuning.$ordinal")

    /** True when the current settings already are this target's plan. */
    fun matches(): Boolean {
        val (preset, rate) = plan()
        // Both must match, so changing either by hand makes current null.
        return GameSettings.graphicsPreset == preset && GameSettings.frameRateCap == rate
    }

    /** The frame rate this goal's cap aims at. */
    val capFPS: Double get() = listOf(29.5, 59.0, if (highRefresh) 115.0 else 59.5)[ordinal]

    /** The preset and frame cap this target resolves to. */
    fun plan(): Pair<GraphicsPreset, Int> {
        val allowed = GameSettings.tier.allowed
        val (start, ceiling, locked) = range()
        // Clamped to 0..ceiling, e.g. start 1 with tuning -3 gives 0.
        val target = minOf(maxOf(start + tuning, 0), ceiling)
        // A measured frame rate replaces the goal's standard cap.
        return if (locked != null) allowed[target] to locked else allowed[target] to when (this) {
            // No measured frame rate: each goal's standard cap.
            PERFORMANCE -> if (highRefresh) 0 else 60
            BALANCED -> 60
            QUALITY -> 30
        }
    }

    /**
     * highRefresh is read on every use, so goal, floorFPS, capFPS and plan follow the display.
     */
    companion object {
        /** The chosen target, if the current settings match its plan. */
        val current: PerformanceTarget? get() = chosen?.takeIf(PerformanceTarget::matches)

        /** The last applied target, kept in the defaults. */
        var chosen: PerformanceTarget?
            get() = GameSettings.defaults.intOrNull("performanceTarget")
                ?.let(PerformanceTarget.entries::getOrNull)
            set(value) {
                // Stored as the ordinal; a stored value outside entries reads back as null.
                GameSettings.defaults.set("performanceTarget", value?.ordinal)
            }

        /** True when the display reaches 120 Hz. */
        val highRefresh: Boolean get() = Screen.maxRefreshRate >= 120
    }

    /** Apply this target's preset and frame cap, and remember it as chosen. */
    fun apply() {
        val (preset, raw) = plan()
        GameSettings.graphicsPreset = preset
        GameSettings.frameRateCap = raw
        // Set after the settings, which now equal plan(), so current returns this target.
        chosen = this
    }

    private data class Span(val start: Int, val ceiling: Int, val frameRate: Int?)
}
