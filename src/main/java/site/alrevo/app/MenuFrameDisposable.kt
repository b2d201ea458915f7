package site.alrevo.app

import androidx.compose.runtime.DisposableEffectResult

// Clears the gamepad hooks when the menu frame leaves composition.
class MenuFrameDisposable : DisposableEffectResult {
    /**
     * Runs when the frame leaves composition, so stale hooks don't outlive their menu.
     */
    override fun dispose() {
        MenuGamepad.focusStart = null
        MenuGamepad.focused = false
    }
}
