/*
 * Persists the game's options in the private preferences file "settings" through a Defaults
 * wrapper. Each option is a property whose getter supplies a default and whose setter clamps or
 * encodes the value before storing it. init must run before any property is read, because context
 * and defaults are lateinit. Some getters combine several keys: graphicsPreset migrates once on
 * low-memory devices, frameRateCap falls back to the sixtyFPS flag, and the default help-text
 * place follows the minimap and the touch scheme. Boot tracking marks each launch as started and
 * then stable, so a launch that never became stable can step the graphics down on the next run.
 */
package site.alrevo.app

import android.content.Context
import org.json.JSONObject

/// The graphics options that can only be changed from the Pause menu.
val pauseMenuOnlyGraphicsOptions: List<String> = listOf(
    "postFX",
    "waterQuality",
    "SSAO",
    "anisotropicQualityLevel",
    "tessellation",
    "MotionBlurStrength",
)

object GameSettings {
    lateinit var context: Context
        private set
    lateinit var defaults: Defaults
        private set

    fun init(context: Context) {
        // The application context is kept rather than the one passed in, so the singleton holds no
        // reference to a short-lived Activity.
        this.context = context.applicationContext
        defaults = Defaults(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
    }

    // Probed once, on first access, with the memory cap in effect at that moment; changing
    // memoryCapMB later does not probe again within the same process.
    val tier: DeviceTier by lazy { DeviceTier.probe(memoryCapMB) }
    /** 0 = no user memory cap. */
    var memoryCapMB: Int
        get() = defaults.int("memoryCapMB")
        set(v) = defaults.set("memoryCapMB", maxOf(0, v))

    // ---- Video ----
    var gameMode: GameMode
        get() = gameModeChoice ?: GameMode.SANDBOX
        set(v) { gameModeChoice = v }
    /** Persisted game-mode choice; null when none was made. */
    var gameModeChoice: GameMode?
        get() = defaults.intOrNull("gameMode")?.let { r -> GameMode.values().firstOrNull { it.raw == r } }
        set(v) = defaults.set("gameMode", v?.raw)
    var graphicsPreset: GraphicsPreset
        get() {
            // One-time migration: on low-memory devices without a memory cap, drop a stored preset above Lite.
            if (memoryCapMB == 0 && tier.lowMemory && !defaults.bool("lowMemoryLiteReset")) {
                // The flag is set before the stored preset is inspected, so the migration never
                // runs again, even when no preset was stored.
                defaults.set("lowMemoryLiteReset", true)
                val stored = defaults.intOrNull("graphicsPreset")
                // The stored value is removed instead of being set to Lite, so the getter below
                // falls through to the tier's recommendation.
                if (stored != null && stored > GraphicsPreset.LITE.raw) defaults.remove("graphicsPreset")
            }
            val r = defaults.intOrNull("graphicsPreset") ?: return tier.recommended
            // A stored code that GraphicsPreset.of does not recognise is treated like no choice at
            // all.
            return GraphicsPreset.of(r) ?: tier.recommended
        }
        set(v) = defaults.set("graphicsPreset", v.raw)
    /** Render height. 0 = follow the preset's height. */
    var renderHeight: Int
        get() = defaults.int("renderHeight")
        set(v) = defaults.set("renderHeight", maxOf(0, v))
    // When the engine is not loaded, the setter only stores the value.
    var sharperUpscaling: Boolean
        get() = defaults.bool("sharperUpscaling")
        set(v) { defaults.set("sharperUpscaling", v); if (Engine.loaded) Engine.setSharperUpscaling(if (v) 1 else 0) }
    /** Advanced renderer overrides, stored as a JSON object of string values. */
    var graphicsOverrides: Map<String, String>
        get() {
            val raw = defaults.string("graphicsOverrides") ?: return emptyMap()
            // The whole map is stored as one JSON string, and the setter replaces it entirely; an
            // empty map is returned when nothing has been stored.
            val obj = JSONObject(raw)
            return buildMap { for (k in obj.keys()) put(k, obj.getString(k)) }
        }
        set(v) = defaults.set("graphicsOverrides", JSONObject(v).toString())
    // Surrounding whitespace and every trailing slash are removed before storing, so a value
    // ending in "//" loses both slashes; it reads as an empty string when unset.
    var assetServer: String
        get() = defaults.string("assetServer") ?: ""
        set(v) = defaults.set("assetServer", v.trim().trimEnd('/'))
    // 0 stands for unlocked, and the 40 FPS entry appears only on screens that pass supports40.
    val frameRateChoices: List<Int>
        get() = if (supports40) listOf(30, 40, 60, 0) else listOf(30, 60, 0)
    val supports40: Boolean get() = Screen.maxRefreshRate >= 120
    /** Persisted cap (30/40/60/0 unlocked). Falls back to the legacy sixtyFPS flag when unset or unsupported. */
    var frameRateCap: Int
        get() = defaults.intOrNull("frameRateCap")?.takeIf { it in listOf(0, 30, 60) || (it == 40 && supports40) }
            ?: if (defaults.bool("sixtyFPS")) 60 else 30
        set(v) = defaults.set("frameRateCap", v)
    // A cap of 0 is titled "Unlocked"; any other cap shows as its number, for example "40 FPS".
    fun frameRateTitle(cap: Int): String = if (cap == 0) tr("Unlocked") else "${cap} FPS"
    /** Engine frame-limit code for a cap: 2 for 30 FPS, 1 for 60 FPS, 0 otherwise. */
    fun engineFrameLimit(cap: Int): Int = when (cap) {
        30 -> 2
        60 -> 1
        else -> 0
    }
    // 40 FPS has no engine limit code (engineFrameLimit(40) returns 0), so it is paced here by a
    // present interval of 0.025 s, which is 1/40 s; every other cap returns 0.0.
    fun presentInterval(cap: Int): Double = if (cap == 40) 0.025 else 0.0
    var showFPS: Boolean
        get() = defaults.bool("showFPS", true)
        set(v) = defaults.set("showFPS", v)
    var showPower: Boolean
        get() = defaults.bool("showPower")
        set(v) = defaults.set("showPower", v)
    var matchScreenShape: Boolean
        get() = defaults.bool("matchScreenShape", true)
        set(v) = defaults.set("matchScreenShape", v)

    // ---- Boot tracking ----
    // A boot marked started but never marked stable counts as a failed boot.
    private var bootPending: Boolean
        get() = defaults.bool("graphicsBootPending")
        set(v) = defaults.set("graphicsBootPending", v)
    // A stored code that GraphicsPreset.of does not recognise reads as null, which behaves as if
    // no boot had ever been marked good.
    private var lastGoodPreset: GraphicsPreset?
        get() = defaults.intOrNull("lastGoodPreset")?.let { GraphicsPreset.of(it) }
        set(v) = defaults.set("lastGoodPreset", v?.raw)
    // True only after markBootStarted when neither markBootInterrupted nor markBootStable followed
    // it.
    val previousBootFailed: Boolean get() = bootPending
    fun markBootStarted() { bootPending = true }
    // Clears the pending flag without recording the current preset as good.
    fun markBootInterrupted() { bootPending = false }
    fun markBootStable() {
        bootPending = false
        lastGoodPreset = graphicsPreset
        // Stores the height that was actually used: with renderHeight 0, the preset's own height
        // is recorded instead.
        defaults.set("lastGoodRenderHeight", if (renderHeight == 0) graphicsPreset.height else renderHeight)
    }
    /**
     * After a failed boot, steps down to the last good preset (if lower) or one preset below the failed one,
     * and clears a render height above what is known to work. Returns null when nothing changed.
     */
    fun recoverFromFailedBoot(): BootRecovery? {
        if (!bootPending) return null
        bootPending = false
        val failed = graphicsPreset
        val lastGood = lastGoodPreset
        // Three cases. If the last good preset is the failed one, the preset stays and only the
        // height may change. Otherwise a lower last good preset is used. Otherwise the preset one
        // step below the failed one is chosen, capped at the tier's recommendation and kept no
        // lower than the first available preset. Example: a failed preset with raw 4 and a
        // recommendation of 2 gives min(3, 2) = 2, unless available[0] is higher.
        val fallback = if (lastGood == failed) failed
            else lastGood?.takeIf { it.raw < failed.raw }
                ?: GraphicsPreset.of(maxOf(GraphicsPreset.available[0].raw, minOf(failed.raw - 1, tier.recommended.raw)))
                ?: GraphicsPreset.PERFORMANCE
        // The recorded good height is trusted only when returning to the last good preset; in
        // every other case the limit is the fallback's own height.
        val goodHeight = if (fallback == lastGood) defaults.int("lastGoodRenderHeight") else 0
        // Example: a renderHeight of 1440, a fallback height of 720 and a good height of 1080 give
        // resetHeight 1440, and renderHeight goes back to 0. A renderHeight of 0 is never reset.
        val resetHeight = renderHeight.takeIf { it > maxOf(fallback.height, goodHeight) }
        // bootPending has already been cleared at this point, so a failed boot with nothing to
        // change is not reported again.
        if (fallback == failed && resetHeight == null) return null
        graphicsPreset = fallback
        if (resetHeight != null) renderHeight = 0
        return BootRecovery(failed, fallback, resetHeight, tier.memoryLimitMB)
    }
    // Puts back the failed preset and any custom height that was cleared; it does not mark a boot
    // as pending.
    fun undoRecovery(recovery: BootRecovery) {
        graphicsPreset = recovery.failed
        recovery.resetHeight?.let { renderHeight = it }
    }
    data class BootRecovery(val failed: GraphicsPreset, val fallback: GraphicsPreset, val resetHeight: Int?, val memoryLimitMB: Int)

    // ---- Controls ----
    var touchScheme: TouchScheme
        get() = TouchScheme.values().firstOrNull { it.raw == defaults.string("touchScheme") } ?: TouchScheme.SITUATIONAL
        set(v) = defaults.set("touchScheme", v.raw)
    // The raw strings are what gets stored, so renaming one makes stored choices fall back to
    // SITUATIONAL.
    enum class TouchScheme(val raw: String) { SITUATIONAL("situational"), CONTROLLER("controller");
        val title get() = tr(if (this == SITUATIONAL) "Situational" else "Controller buttons") }
    // The range 0.2...1.0 is enforced only when writing; the default is 0.8.
    var controlOpacity: Double
        get() = defaults.double("controlOpacity", 0.8)
        set(v) = defaults.set("controlOpacity", v.coerceIn(0.2, 1.0))
    var controlScale: Double
        get() = defaults.double("controlScale", 1.0)
        set(v) = defaults.set("controlScale", v.coerceIn(0.7, 1.5))
    var phoneVibration: Boolean
        get() = defaults.bool("phoneVibration", true)
        set(v) = defaults.set("phoneVibration", v)
    // The raw codes are stored, not the declaration order; ordered gives the display order, which
    // lists TOP_MIDDLE (raw 4) second.
    enum class HelpTextPlace(val raw: Int) {
        TOP_LEFT(0), TOP_RIGHT(1), BOTTOM_MIDDLE(2), CUSTOM(3), TOP_MIDDLE(4);
        val title: String get() = when (this) { TOP_LEFT -> tr("Top left"); TOP_MIDDLE -> tr("Top middle"); TOP_RIGHT -> tr("Top right"); BOTTOM_MIDDLE -> tr("Bottom middle"); CUSTOM -> tr("Custom") }
        companion object { val ordered = listOf(TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, BOTTOM_MIDDLE, CUSTOM) }
    }
    data class Placement(val dx: Double, val dy: Double, val scale: Double)
    // A minimap at the top takes precedence over the controller scheme when picking the default.
    val defaultHelpTextPlace: HelpTextPlace get() = when {
        minimapAtTop -> HelpTextPlace.TOP_RIGHT
        touchScheme == TouchScheme.CONTROLLER -> HelpTextPlace.TOP_MIDDLE
        else -> HelpTextPlace.TOP_LEFT
    }
    var helpTextPlace: HelpTextPlace
        get() {
            // Until the player stores a choice, the place follows defaultHelpTextPlace, and so it
            // moves when the minimap or the touch scheme changes.
            val stored = defaults.intOrNull("helpTextPlace") ?: return defaultHelpTextPlace
            return HelpTextPlace.values().firstOrNull { it.raw == stored } ?: defaultHelpTextPlace
        }
        set(v) = defaults.set("helpTextPlace", v.raw)
    // Stored as "dx,dy,scale"; the default is no offset at scale 1.
    var helpTextCustom: Placement
        get() = triple("helpTextCustom") ?: Placement(0.0, 0.0, 1.0)
        set(v) = defaults.set("helpTextCustom", "${v.dx},${v.dy},${v.scale}")
    /** Parses a stored "dx,dy,scale" string; null unless exactly three numbers are present. */
    private fun triple(key: String): Placement? =
        defaults.string(key)?.split(",")?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 3 }
            ?.let { Placement(it[0], it[1], it[2]) }
    /** 0..2, default 2. */
    var selfRadioMode: Int
        get() = defaults.int("selfRadioMode", 2)
        set(v) = defaults.set("selfRadioMode", v.coerceIn(0, 2))
    // Unlike most options here, fireAlsoAims defaults to on.
    var fireAlsoAims: Boolean
        get() = defaults.bool("fireAlsoAims", true)
        set(v) = defaults.set("fireAlsoAims", v)
    var sprintButton: Boolean
        get() = defaults.bool("sprintButton")
        set(v) = defaults.set("sprintButton", v)
    var steeringButtons: Boolean
        get() = defaults.bool("steeringButtons")
        set(v) = defaults.set("steeringButtons", v)
    var buttonPrompts: ButtonPrompts
        get() = ButtonPrompts.values().firstOrNull { it.raw == defaults.string("buttonPrompts") } ?: ButtonPrompts.AUTOMATIC
        set(v) = defaults.set("buttonPrompts", v.raw)
    // A stored string that matches no raw value reads as AUTOMATIC.
    enum class ButtonPrompts(val raw: String) { AUTOMATIC("automatic"), XBOX("xbox"), PLAYSTATION("playStation");
        val title get() = when (this) { AUTOMATIC -> tr("Automatic"); XBOX -> "Xbox"; PLAYSTATION -> "PlayStation" } }
    var highlightPromptedButtons: Boolean
        get() = defaults.bool("highlightPromptedButtons", true)
        set(v) = defaults.set("highlightPromptedButtons", v)
    var hideTouchWithController: Boolean
        get() = defaults.bool("hideTouchWithController", true)
        set(v) = defaults.set("hideTouchWithController", v)
    /** Camera multiplier, default 2, range 0.3...6. */
    var lookSensitivity: Double
        get() = defaults.double("lookSensitivity", 2.0)
        set(v) = defaults.set("lookSensitivity", v.coerceIn(0.3, lookSensitivityMaximum))
    // The raw codes are stored in "cameraTouchMode" and, for swipe modes, in "preferredSwipeMode"
    // as well.
    enum class CameraTouchMode(val raw: Int) { STICK(0), SWIPE_PAD(1), SWIPE_MOUSE(2);
        val title get() = tr(when (this) { STICK -> "Virtual right stick"; SWIPE_PAD -> "Swipe (controller)"; SWIPE_MOUSE -> "Swipe (mouse experiment)" }) }
    var cameraTouchMode: CameraTouchMode
        get() = if (defaults.int("cameraTouchMode") == 0) CameraTouchMode.STICK else CameraTouchMode.SWIPE_MOUSE
        set(v) { defaults.set("cameraTouchMode", v.raw); if (v != CameraTouchMode.STICK) defaults.set("preferredSwipeMode", v.raw) }
    /** Swipe sensitivities, default 3, range 0.2...30. */
    var swipeLookSensitivity: Double
        get() = defaults.double("swipeLookSensitivity", swipeSensitivityDefault)
        set(v) = defaults.set("swipeLookSensitivity", v.coerceIn(swipeSensitivityMinimum, swipeSensitivityMaximum))
    // All four swipe and mouse sensitivities share the clamp 0.2...30; the swipe ones default to 3
    // and the mouse ones to 5.
    var swipeAimSensitivity: Double
        get() = defaults.double("swipeAimSensitivity", swipeSensitivityDefault)
        set(v) = defaults.set("swipeAimSensitivity", v.coerceIn(swipeSensitivityMinimum, swipeSensitivityMaximum))
    var mouseLookSensitivity: Double
        get() = defaults.double("mouseLookSensitivity", mouseSensitivityDefault)
        set(v) = defaults.set("mouseLookSensitivity", v.coerceIn(swipeSensitivityMinimum, swipeSensitivityMaximum))
    var mouseAimSensitivity: Double
        get() = defaults.double("mouseAimSensitivity", mouseSensitivityDefault)
        set(v) = defaults.set("mouseAimSensitivity", v.coerceIn(swipeSensitivityMinimum, swipeSensitivityMaximum))
    var keyboardMouse: Boolean
        get() = defaults.bool("keyboardMouse", true)
        set(v) = defaults.set("keyboardMouse", v)
    // The range is clamped to 0.3...8 on write; the default is 1.3.
    var aimSensitivity: Double
        get() = defaults.double("aimSensitivity", 1.3)
        set(v) = defaults.set("aimSensitivity", v.coerceIn(0.3, aimSensitivityMaximum))
    // The value is stored without bounds, unlike the sensitivity settings; the default is 1.
    var targetingMode: Int
        get() = defaults.int("targetingMode", 1)
        set(v) { defaults.set("targetingMode", v) }
    val targetingTitles get() = listOf(tr("Traditional lock-on"), tr("Assisted aim"), tr("Assisted free aim"), tr("Free aim"))
    var airplaneRightStick: Boolean
        get() = defaults.bool("airplaneRightStick")
        set(v) = defaults.set("airplaneRightStick", v)
    var tiltSteer: Int
        get() = defaults.int("tiltSteer")
        set(v) { defaults.set("tiltSteer", v) }
    // The range is clamped to 10...45 on write; the default is 22.
    var tiltFullLock: Double
        get() = defaults.double("tiltFullLock", 22.0)
        set(v) = defaults.set("tiltFullLock", v.coerceIn(10.0, 45.0))

    // Anything other than 1 reads and stores as 0, so only two values exist, matching the two
    // entries of sandboxMapTitles.
    var sandboxMap: Int
        get() = if (defaults.int("sandboxMap") == 1) 1 else 0
        set(v) = defaults.set("sandboxMap", if (v == 1) 1 else 0)
    /** Bit mask of the kept sandbox parts (bit n set when part n is kept). */
    val sandboxKeepFlags: Int
        get() {
            var flags = 0
            // Every part defaults to kept, so with nothing stored the result is 0b111 = 7; turning
            // off part 1 gives 5.
            for (part in 0..2) if (sandboxKeeps(part)) flags = flags or (1 shl part)
            return flags
        }
    private val sandboxKeepKeys = listOf("sandboxKeepCharacter", "sandboxKeepPlace", "sandboxKeepCheats")
    // A part number outside 0..2 throws IndexOutOfBoundsException from the key list.
    fun sandboxKeeps(part: Int): Boolean = defaults.bool(sandboxKeepKeys[part], true)
    fun setSandboxKeeps(part: Int, on: Boolean) = defaults.set(sandboxKeepKeys[part], on)
    val sandboxMapTitles get() = listOf("GTA V", tr("GTA VI test map"))

    // ---- Accessibility ----
    var minimapPlace: MinimapPlace
        get() = MinimapPlace.values().getOrElse(defaults.int("minimapPlace")) { MinimapPlace.BOTTOM_LEFT }
        set(v) = defaults.set("minimapPlace", v.ordinal)
    // Stored by ordinal, so reordering these constants changes what stored values mean; an ordinal
    // out of range reads as BOTTOM_LEFT.
    enum class MinimapPlace {
        BOTTOM_LEFT, TOP_LEFT, CUSTOM;
        val title get() = listOf(tr("Bottom left"), tr("Top left"), tr("Custom"))[ordinal]
    }
    var minimapCustom: Placement
        get() = triple("minimapCustom") ?: Placement(0.0, 0.0, 1.0)
        set(v) = defaults.set("minimapCustom", "${v.dx},${v.dy},${v.scale}")
    // TOP_LEFT (dy -0.79, dx 0) counts as top; a custom placement counts only when dy is below
    // -0.4 and dx below 0.25.
    val minimapAtTop: Boolean get() = minimapLayout.dy < -0.4 && minimapLayout.dx < 0.25
    val minimapLayout: Placement get() = when (minimapPlace) {
        MinimapPlace.BOTTOM_LEFT -> Placement(0.0, 0.0, 1.0)
        MinimapPlace.TOP_LEFT -> Placement(0.0, -0.79, 1.0)
        MinimapPlace.CUSTOM -> minimapCustom
    }
    // These are fixed offsets per place; only CUSTOM reads a stored placement.
    fun helpTextLayout(place: HelpTextPlace): Placement = when (place) {
        HelpTextPlace.TOP_LEFT -> Placement(0.0, 0.0, 1.0)
        HelpTextPlace.TOP_RIGHT -> Placement(0.742, 0.0, 1.0)
        HelpTextPlace.TOP_MIDDLE -> Placement(0.3835, 0.125, 1.0)
        HelpTextPlace.BOTTOM_MIDDLE -> Placement(0.354, 0.62, 1.0)
        HelpTextPlace.CUSTOM -> helpTextCustom
    }
    val helpTextLayout: Placement get() = helpTextLayout(helpTextPlace)
    var subtitlesAboveHomeBar: Boolean
        get() = defaults.bool("subtitlesAboveHomeBar", true)
        set(v) = defaults.set("subtitlesAboveHomeBar", v)
    // Reads the last swipe mode chosen through the cameraTouchMode setter: 1 gives SWIPE_PAD, and
    // anything else, including nothing stored, gives SWIPE_MOUSE.
    val preferredSwipeMode get() = if (defaults.int("preferredSwipeMode") == 1) CameraTouchMode.SWIPE_PAD else CameraTouchMode.SWIPE_MOUSE
    var vehicleAimDuckToggle: Boolean
        get() = defaults.bool("vehicleAimDuckToggle")
        set(v) = defaults.set("vehicleAimDuckToggle", v)
    // The range is clamped to 0.5...1.0 on write; the default is full scale.
    var resolutionScale: Double
        get() = defaults.double("resolutionScale", 1.0)
        set(v) = defaults.set("resolutionScale", v.coerceIn(0.5, 1.0))
    val steadyCityLowMemory: Boolean get() = true
    var steadyWhenHot: Boolean
        get() = defaults.bool("steadyWhenHot")
        set(v) { defaults.set("steadyWhenHot", v) }
    // These switches are fixed values and are not stored, so they cannot be changed from
    // preferences.
    val fastEngineThreads: Boolean get() = true
    val compressedAlphaTextures: Boolean get() = true
    val smarterTextureLoading: Boolean get() = true
    val lighterBigTextures: Boolean get() = true
    val meshMemoryRelease: Boolean get() = true
    val smallerEngineHeaps: Boolean get() = false
    /**
     * The getters and setters above read their defaults and bounds from these constants.
     */
    const val lookSensitivityMaximum = 6.0
    const val aimSensitivityMaximum = 8.0
    const val mouseSensitivityDefault = 5.0
    const val swipeSensitivityDefault = 3.0
    const val swipeSensitivityMinimum = 0.2
    const val swipeSensitivityMaximum = 30.0
    // Stored without bounds; the default is 0.
    var gyroAim: Int
        get() = defaults.int("gyroAim", 0)
        set(v) { defaults.set("gyroAim", v) }
    var gyroSensitivity: Double
        get() = defaults.double("gyroSensitivity", 1.0)
        set(v) { defaults.set("gyroSensitivity", v) }
    var gyroInvertY: Boolean
        get() = defaults.bool("gyroInvertY")
        set(v) { defaults.set("gyroInvertY", v) }

    // ---- Controller ----
    var adaptiveTriggers: Boolean
        get() = defaults.bool("adaptiveTriggers", true)
        set(v) = defaults.set("adaptiveTriggers", v)
    var pedalTriggers: Boolean
        get() = defaults.bool("pedalTriggers", true)
        set(v) = defaults.set("pedalTriggers", v)
    var controllerLight: Boolean
        get() = defaults.bool("controllerLight", true)
        set(v) = defaults.set("controllerLight", v)
    var controllerRumble: Boolean
        get() = defaults.bool("controllerRumble", true)
        set(v) = defaults.set("controllerRumble", v)

    /** For each experimental switch in its non-default state, sets the engine variable unless it is already set. */
    fun applyExperimentalSwitches() {
        // A variable that is already present in the environment is left alone, so a value set
        // beforehand always wins.
        fun off(name: String, value: String) {
            if (NativeEnv.get(name) == null) NativeEnv.set(name, value)
        }
        if (!smarterTextureLoading) off("PG_GUARD_POOL_ROOM", "0")
        if (!lighterBigTextures) off("PG_BIG_MIP_SKIP", "0")
        if (!fastEngineThreads) {
            off("PG_ENGINE_QOS", "off")
            off("PG_QUERY_COMMIT_MS", "2")
        }
        if (!compressedAlphaTextures) off("PG_ASTC_BC3", "0")
        if (smallerEngineHeaps) off("PG_SMALL_ENGINE_HEAPS", "1")
        // With the current fixed switch values, only this line sets anything, PG_MESH_RELEASE=3;
        // every other branch is skipped.
        if (meshMemoryRelease) off("PG_MESH_RELEASE", "3")
    }
}
