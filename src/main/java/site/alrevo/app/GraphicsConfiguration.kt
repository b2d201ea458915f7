package site.alrevo.app

import kotlin.math.roundToInt

/**
 * apply() also changes process environment variables and Engine fields, not just its return value.
 */
object GraphicsConfiguration {
    /** While set, this preset is used instead of the user's preset, render height and overrides. */
    var benchmarkPreset: GraphicsPreset? = null

    private fun setDefault(key: String, value: String) {
        // A variable already present, for example one set outside the app, is never replaced.
        if (NativeEnv.get(key) == null) NativeEnv.set(key, value)
    }

    /** Configures the engine for a launch: the preset's options with any
     *  overrides on top, the render size, memory-related environment defaults
     *  and the frame rate. Returns a description of what was applied. */
    fun apply(screenWidth: Int, screenHeight: Int): String {
        val settings = GameSettings
        val preset = benchmarkPreset ?: settings.graphicsPreset
        val (width, height) = size(
            preset,
            if (benchmarkPreset == null) settings.renderHeight else 0,
            screenWidth,
            screenHeight,
            settings.matchScreenShape,
        )
        val overrides = if (benchmarkPreset == null) settings.graphicsOverrides else emptyMap()
        val weak = settings.tier.lowMemory
        val options = preset.engineOptions.map { option ->
            val name = option.drop(1).substringBefore('=')
            when {
                // Low-memory devices always get the lowest texture quality.
                weak && name == "textureQuality" -> "-textureQuality=0"
                // Overrides win over the preset's values.
                overrides.containsKey(name) -> "-$name=${overrides[name]}"
                else -> option
            }
        }.toMutableList()
        // Overridden pause-menu-only options are passed as well.
        val held = pauseMenuOnlyGraphicsOptions.mapNotNull { name ->
            overrides[name]?.let { "-$name=$it" }
        }
        options += held
        // Shown to the user as "option value" pairs, such as "lodScale 0.6".
        val exact = GraphicsDetail.all.mapNotNull { detail ->
            overrides[detail.option]?.let { "${detail.option} $it" }
        } + held.map { it.drop(1).replace("=", " ") }
        // The Lite preset and low-memory devices run with PG_LITE set.
        if (preset == GraphicsPreset.LITE || weak) NativeEnv.set("PG_LITE", "1") else NativeEnv.unset("PG_LITE")

        // Only defaults: a variable already set in the environment is kept.
        when {
            (preset == GraphicsPreset.LITE || weak) && settings.tier.memoryLimitMB < 2600 && settings.steadyCityLowMemory -> {
                setDefault("PG_LITE_LOD", "0.85")
                setDefault("PG_LITE_DENSITY", "0.25")
                setDefault("PG_EVICT_PROTECT_MS", "4000")
                if (settings.lighterBigTextures) setDefault("PG_LITE_BIG_MIP_SKIP", "512")
            }
        }
        if (weak) {
            setDefault("PG_GUARD_RESERVE_MB", "192")
            setDefault("PG_SHARED_TABLES", "1")
            setDefault("PG_HEAP_RETURN_MIN_KB", "16")
            setDefault("PG_BC_COPY_TEXELS", "4096")
            setDefault("PG_OPUS_CACHE_MB", "8")
        }
        if (settings.tier.tinyMemory) {
            setDefault("PG_VIDEO_MEMORY_MB", "320")
        }
        Engine.setMemoryCap(settings.memoryCapMB)
        Engine.setSharperUpscaling(if (settings.sharperUpscaling) 1 else 0)
        Engine.setPresentInterval(GameSettings.presentInterval(settings.frameRateCap))
        Engine.configure(options.toTypedArray(), width, height, GameSettings.engineFrameLimit(settings.frameRateCap))
        return (preset.title + " ${width}×${height} at " + GameSettings.frameRateTitle(
            settings.frameRateCap,
        ) +
            if (exact.isEmpty()) "" else ", own settings: " + exact.joinToString(", ")) +
            if (weak && preset != GraphicsPreset.LITE) ", with Ultra Performance's memory settings (under 2,600 MB)" else ""
    }

    /** Whether the estimated memory use at this render size and texture
     *  quality fits the device's memory limit, less the tier's reserve. */
    fun fitsMemory(width: Int, height: Int, textureQuality: Int, tier: DeviceTier): Boolean {
        // At 1920×1080 (2.07 Mpx) this is about 321.5. With texture quality 2 the total is 1600 +
        // 321.5 + 1150 = 3071.5, which fits only if memoryLimitMB is at least 3455.5 (reserve
        // 384).
        val renderMB = 110 + 102 * (width.toDouble() * height / 1_000_000)
        // An out-of-range quality uses the nearest listed cost.
        val textures = listOf(600.0, 800.0, 1150.0)[textureQuality.coerceIn(0, 2)]
        val reserve = if (tier.lowMemory) 192.0 else 384.0
        return 1600 + renderMB + textures <= tier.memoryLimitMB - reserve
    }

    /** Render heights to offer: the standard ones below the display's own,
     *  then the display's own. */
    val resolutionChoices: List<Int>
        get() = listOf(540, 720, 900, 1080).filter { it < Screen.nativeHeight } + Screen.nativeHeight

    /** The render size for a preset or a chosen height: 16:9 or the screen's
     *  shape, with both edges capped at 8192 while keeping the aspect, and
     *  each edge rounded to an even number. */
    fun size(
        preset: GraphicsPreset,
        renderHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
        matchScreenShape: Boolean,
    ): Pair<Int, Int> {
        // The aspect is always 1 or more, whatever the screen's orientation. screenHeight > 0
        // avoids dividing by zero before the screen size is known.
        val screenAspect = if (matchScreenShape && screenHeight > 0) {
            maxOf(screenWidth, screenHeight).toDouble() / minOf(screenWidth, screenHeight)
        } else {
            16.0 / 9
        }
        // Capped at the display height, but 720 is always allowed, even on smaller displays.
        val chosen = (if (renderHeight > 0) renderHeight else preset.height).toDouble()
            .coerceIn(360.0, maxOf(Screen.nativeHeight, 720).toDouble())
        val requestedWidth = chosen * screenAspect
        // For example, height 4320 at aspect 2.5 asks for 10800 wide. The scale is then 0.7585,
        // giving 8192 × 3276.8.
        val scale = minOf(1.0, 8192.0 / requestedWidth, 8192.0 / chosen)
        // Clearing the low bit rounds down to even: 3277 becomes 3276.
        val w = (requestedWidth * scale).roundToInt() and 1.inv()
        val h = (chosen * scale).roundToInt() and 1.inv()
        return w to h
    }

    /** The texture quality a launch with this preset uses: 0 on low-memory
     *  devices, otherwise the override or the preset's own value. */
    fun textureQuality(preset: GraphicsPreset): Int =
        if (GameSettings.tier.lowMemory) 0 else GraphicsDetail.all
            .first { it.option == "textureQuality" }
            .let { GameSettings.graphicsOverrides[it.option] ?: it.presetValue(preset) }
            .toIntOrNull() ?: 0
}
