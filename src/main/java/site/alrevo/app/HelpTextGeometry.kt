package site.alrevo.app

import android.graphics.RectF

/** Converts between help-text placements and on-screen rects within the HUD area. */
object HelpTextGeometry {
    // Card size as fractions of the HUD area.
    private const val width = 0.200f
    private const val height = 0.095f
    // Offset of the card from the stored placement origin.
    private const val insetX = 0.0165f
    private const val insetY = 0.015f

    /**
     * This is the inverse of rect(). With a HUD area 1000 wide, rect.left 100 past its left edge
     * gives dx 0.1 − 0.0165 = 0.0835. Scale is always 1.0.
     */
    fun layout(rect: RectF, bounds: RectF): GameSettings.Placement {
        val r = hudArea(bounds)
        return GameSettings.Placement(
            ((rect.left - r.left) / r.width() - insetX).toDouble(),
            ((rect.top - r.top) / r.height() - insetY).toDouble(),
            1.0
        )
    }

    fun rect(l: GameSettings.Placement, bounds: RectF): RectF {
        val r = hudArea(bounds)
        val x = r.left + (l.dx.toFloat() + insetX) * r.width()
        val y = r.top + (l.dy.toFloat() + insetY) * r.height()
        // The card size is fixed, whatever the size of the rect passed to layout().
        return RectF(x, y, x + r.width() * width, y + r.height() * height)
    }
}
