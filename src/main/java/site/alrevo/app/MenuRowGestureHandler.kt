package site.alrevo.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap, long press and press handling for a menu row; taps and long presses
// do nothing while the row is disabled.
internal class MenuRowGestureHandler(
    private val onLongPress: (() -> Unit)?,
    private val enabled: Boolean,
    private val focus: MenuFocus,
    private val key: String,
    private val explanation: String?,
    private val onClick: (() -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Stays null without an action, so detectTapGestures does no long-press detection at all.
        val longPress: ((Offset) -> Unit)? =
            onLongPress?.let { action -> { _: Offset -> if (enabled) action() } }
        detectTapGestures(
            onLongPress = longPress,
            onPress = MenuRowPressHandler(focus, key, explanation),
            onTap = { if (enabled) onClick?.invoke() },
        )
    }
}
