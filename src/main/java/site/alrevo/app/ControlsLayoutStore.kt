package site.alrevo.app

/**
 * Derived flags telling whether the controls or HUD layout differ from the defaults.
 */
object ControlsLayoutStore {
    /**
     * fpsPlace counts as soon as it is stored, whatever its value.
     */
    val hudCustomized: Boolean
        get() = (GameSettings.defaults.string("hudLayout")?.isNotEmpty() == true &&
            GameSettings.defaults.string("hudLayout") != "{}") ||
            GameSettings.defaults.has("fpsPlace") ||
            GameSettings.minimapPlace != GameSettings.MinimapPlace.BOTTOM_LEFT ||
            GameSettings.helpTextPlace != GameSettings.defaultHelpTextPlace
    /**
     * Empty text or "{}" counts as default. Any other stored text counts as customized, without
     * being parsed.
     */
    val isCustomized: Boolean get() = GameSettings.defaults.string("controlsLayout")?.isNotEmpty() == true &&
        GameSettings.defaults.string("controlsLayout") != "{}"
}
