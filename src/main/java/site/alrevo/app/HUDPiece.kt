package site.alrevo.app

/**
 * Every repositionable on-screen HUD element. Pieces with an engine index
 * have their positions uploaded to the engine by that index.
 */
enum class HUDPiece(val key: String, val engineIndex: Int?) {
    /**
     * Engine indices 0–5 are each used once. FPS, MINIMAP and HELP_TEXT have none, so
     * HUDLayoutStore.apply never uploads them.
     */
    CHARACTER_WHEEL("characterWheel", 0),
    FPS("fps", null),
    MINIMAP("minimap", null),
    HELP_TEXT("helpText", null),
    FEED("feed", 2),
    PHONE("phone", 1),
    STATS("stats", 3),
    SUBTITLES("subtitles", 4),
    NAMES("names", 5);

    /** Whether moving this piece takes effect only after a restart. */
    val needsRestart: Boolean
        get() = this !in setOf(FPS, CHARACTER_WHEEL, PHONE)

    /** Pieces whose scale can be changed. */
    val resizable: Boolean
        get() = this == MINIMAP || this == CHARACTER_WHEEL || this == PHONE

    /**
     * Every piece needs a translated title here, or the when is no longer exhaustive.
     */
    val title: String
        get() = when (this) {
            CHARACTER_WHEEL -> tr("Character wheel")
            FPS -> tr("FPS counter")
            MINIMAP -> tr("Minimap")
            HELP_TEXT -> tr("Help messages")
            FEED -> tr("Notifications")
            PHONE -> tr("Phone")
            STATS -> tr("Wanted level and cash")
            SUBTITLES -> tr("Subtitles")
            NAMES -> tr("Vehicle and area names")
        }
}
