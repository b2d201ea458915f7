package site.alrevo.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they don't reach what lies beneath the alert.
internal object MenuAlertViewTap : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty handler still consumes each tap, so content under the alert never receives it.
        detectTapGestures { }
    }
}
