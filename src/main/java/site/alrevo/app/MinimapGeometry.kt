package site.alrevo.app

import android.graphics.RectF

/** The minimap panel's geometry, as fractions of the HUD area. */
object MinimapGeometry {
    // Offset of the panel's bottom-left corner from the HUD area's corner.
    private const val cornerX = -0.0045f
    private const val cornerY = 0.002f
    const val width = 0.15f
    const val height = 0.188888f

    /** The placement that puts a panel of `rect` at that exact rectangle. */
    fun layout(rect: RectF, bounds: RectF): GameSettings.Placement {
        val hud = hudArea(bounds)
        return GameSettings.Placement(
            ((rect.left - hud.left) / hud.width() - cornerX).toDouble(),
            ((rect.bottom - hud.bottom) / hud.height() - cornerY).toDouble(),
            (rect.width() / (width * hud.width())).toDouble(),
        )
    }

    /**
     * Inverse of layout: dx and dy place the bottom-left corner as HUD fractions, and scale
     * multiplies both width and height.
     */
    fun rect(l: GameSettings.Placement, bounds: RectF): RectF {
        val hud = hudArea(bounds)
        val s = l.scale.toFloat()
        val panelHeight = height * s
        val w = width * s * hud.width()
        val h = panelHeight * hud.height()
        val left = hud.left + (l.dx.toFloat() + cornerX) * hud.width()
        // This is the panel's bottom edge, measured from the HUD's bottom; the rectangle extends
        // upward by h.
        val top = hud.bottom + (l.dy.toFloat() + cornerY) * hud.height()
        val bottom = top
        return RectF(left, top - h, left + w, bottom)
    }
}
