/*
 * Lets one tap on the slider set its value: the tap's x position goes to setMenuSlider along with
 * the range and the shared width and fraction states.
 */
package site.alrevo.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap moves the slider to the tapped position.
internal class MenuSliderTapHandler(
    private val changed: (Double) -> Unit,
    private val low: Double,
    private val high: Double,
    private val widthPx: MutableFloatState,
    private val fraction: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // tap.x is in the slider's own coordinates, in pixels from its left edge.
        detectTapGestures { tap ->
            setMenuSlider(changed, low, high, widthPx, fraction, tap.x)
        }
    }
}
