/*
 * Runs when a menu row is pressed, before the press resolves to a tap or long press, so the row
 * takes focus and shows its explanation even when disabled.
 */
package site.alrevo.app

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// On press, focuses the row and reports its explanation.
internal class MenuRowPressHandler(
    private val focus: MenuFocus,
    private val key: String,
    private val explanation: String?,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        focus.touch(key, explanation)
    }
}
