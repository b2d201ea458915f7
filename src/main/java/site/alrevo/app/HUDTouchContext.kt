package site.alrevo.app

/** The touch layouts for which HUD default placements are kept. */
enum class HUDTouchContext {
    /**
     * HUDLayoutStore.editorContext only ever yields PAD or SITUATIONAL.
     */
    CONTROLLER,
    SITUATIONAL,
    PAD
}
