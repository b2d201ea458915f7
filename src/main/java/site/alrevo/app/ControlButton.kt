package site.alrevo.app

import android.graphics.RectF
import android.os.SystemClock

/**
 * One on-screen control. Tracks its own press state and its own appearance values.
 */
internal class ControlButton(val name: String, icon: String, label: String) {
    /** Glyph drawn on the button. */
    var icon: String = icon
    /** Caption text. */
    var label: String = label
    /** Where it draws. */
    val frame = RectF()

    var active = false
    var isPedal = false
    var prompted = false
    var slideTarget = false

    /** Changing it stamps [pressedAt] with the uptime of the change. */
    var pressed = false
        set(value) {
            // Writing the same state again leaves pressedAt untouched, so it keeps the time of the
            // last real change.
            if (value != field) {
                field = value
                pressedAt = SystemClock.uptimeMillis()
            }
        }
    /**
     * Stays zero until pressed first changes.
     */
    var pressedAt = 0L

    // Appearance.
    var targetAlpha = 0f
    var alpha = 0f
    var progress = 0f

    val centerX get() = frame.centerX()
    val centerY get() = frame.centerY()

    /** Hit test, slightly padded so fingertips don't need to be precise. */
    fun contains(x: Float, y: Float, slop: Float) =
        x >= frame.left - slop && x <= frame.right + slop &&
                y >= frame.top - slop && y <= frame.bottom + slop

    /**
     * Centres a w-by-h frame on (cx, cy): centre 100,50 with 40x20 gives 80,40 to 120,60.
     */
    fun place(cx: Float, cy: Float, w: Float, h: Float) = frame.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
}
