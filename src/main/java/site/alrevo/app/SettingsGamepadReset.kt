package site.alrevo.app

import androidx.compose.runtime.DisposableEffectResult

/** clears the gamepad menu state when the settings screen is disposed */
class SettingsGamepadReset : DisposableEffectResult {
    /**
     * Clears all three together so no gamepad state outlives the screen.
     */
    override fun dispose() { MenuGamepad.category = null; MenuGamepad.focusStart = null; MenuGamepad.focused = false }
}
