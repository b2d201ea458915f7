package site.alrevo.app

import android.graphics.RectF
import kotlin.math.min

/** The centered, full-height area, at most 16:9 wide, that the HUD is laid out in. */
fun hudArea(bounds: RectF): RectF {
    // On 2400 x 1080 bounds the width is min(2400, 1920) = 1920, centered. Narrower screens use
    // their full width.
    val w = min(bounds.width(), bounds.height() * 16 / 9)
    val half = w / 2
    return RectF(bounds.centerX() - half, bounds.top, bounds.centerX() + half, bounds.bottom)
}
