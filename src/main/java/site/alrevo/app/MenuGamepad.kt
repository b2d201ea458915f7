package site.alrevo.app

/** Gamepad hooks registered by the current menu. */
object MenuGamepad {
    /**
     * Null while no menu has registered a hook, so callers must check first.
     */
    var focusStart: (() -> Unit)? = null
    var category: ((Int) -> Unit)? = null
    var focused = false
}
