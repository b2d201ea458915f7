/*
 * Turns a key-down on a menu row into its click, left or right callback, and returns true only
 * when one of those callbacks ran, so any other key, or a key the row has no action for, is
 * reported as not handled.
 */
package site.alrevo.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Keyboard: controller-style buttons, Enter, and directionals. Chevron rows
// treat Right as a click when they have no Right action of their own.
internal class MenuRowKeyHandler(
    private val enabled: Boolean,
    private val onClick: (() -> Unit)?,
    private val onLeft: (() -> Unit)?,
    private val onRight: (() -> Unit)?,
    private val chevron: Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events are ignored, so one press does not fire the action twice, and a disabled
        // row consumes no keys at all.
        if (e.type != KeyEventType.KeyDown || !enabled) return false
        when (e.key) {
            Key.DirectionCenter, Key.ButtonA, Key.Enter, Key.NumPadEnter -> {
                onClick?.invoke()
                return onClick != null
            }
            Key.DirectionLeft -> {
                onLeft?.invoke()
                return onLeft != null
            }
            Key.DirectionRight -> {
                // For example, a chevron row with only onClick runs it on Right and returns true,
                // while a plain row with only onClick returns false.
                if (onRight != null) onRight.invoke()
                else if (chevron && onClick != null) onClick.invoke()
                else return false
                return true
            }
            else -> return false
        }
    }
}
