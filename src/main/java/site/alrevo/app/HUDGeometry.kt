package site.alrevo.app

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.max

// === HUD composition: resolve a relative offset into a screen rect, and the inverse the
// layout editor uses. Pure functions over RectF/PointF; no instance state.

object HUDGeometry {

    /**
     * The arguments are width and height, not right and bottom, all as fractions of the HUD area.
     */
    private fun rectOf(x: Float, y: Float, w: Float, h: Float): RectF = RectF(x, y, x + w, y + h)

    /** The rect a placeable piece occupies at its default spot inside the fitted area. */
    fun base(piece: HUDPiece): RectF = when (piece) {
        HUDPiece.NAMES -> rectOf(0.750f, 0.850f, 0.235f, 0.140f)
        HUDPiece.SUBTITLES -> {
            // Raised above the home bar when that setting is on.
            val shift = if (GameSettings.subtitlesAboveHomeBar) 0.05f else 0f
            rectOf(0.25f, 0.935f - shift, 0.50f, 0.065f)
        }
        HUDPiece.CHARACTER_WHEEL -> rectOf(0.800f, 0.473f, 0.098f, 0.502f)
        // The feed is shifted by the minimap's stored horizontal offset, plus 0.02.
        HUDPiece.FEED -> rectOf(
            GameSettings.minimapLayout.dx.toFloat() + 0.02f, 0.55f, 0.20f, 0.24f)
        HUDPiece.STATS -> rectOf(0.860f, 0.000f, 0.125f, 0.110f)
        HUDPiece.PHONE -> rectOf(0.779f, 0.471f, 0.169f, 0.552f)
        else -> RectF()
    }

    /** Which part of a piece its offset anchors: the minimap its bottom-left, the phone its center,
     *  everything else its bottom-right. Resizing keeps this point fixed. */
    fun anchor(piece: HUDPiece): PointF = when (piece) {
        HUDPiece.MINIMAP -> PointF(0.0f, 1.0f)
        HUDPiece.PHONE -> PointF(0.5f, 0.5f)
        else -> PointF(1.0f, 1.0f)
    }

    /** The screen rect of a piece for one slot's offsets. The inverse of [offset]. */
    fun rect(piece: HUDPiece, o: HUDOffset, bounds: RectF): RectF {
        val host = hudArea(bounds)
        val anchorRect = base(piece)
        val s = o.scale.toFloat()
        val anchor = anchor(piece)
        // The anchor point is the base rect's anchor moved by the offset, and scaling happens
        // around it. For STATS, with anchor (1, 1), the base point is (0.985, 0.11). At scale 2
        // the rect is 0.25 by 0.22, with its left-top at (0.735, -0.11).
        val anchorRX = anchorRect.left + anchor.x * anchorRect.width() + o.dx.toFloat()
        val anchorRY = anchorRect.top + anchor.y * anchorRect.height() + o.dy.toFloat()
        val w = anchorRect.width() * s
        val h = anchorRect.height() * s
        val rectRX = anchorRX - anchor.x * w      // the rect's left-top in host-relative units
        val rectRY = anchorRY - anchor.y * h
        val left = host.left + rectRX * host.width()
        val top = host.top + rectRY * host.height()
        return RectF(
            left,
            top,
            w * host.width() + left,
            h * host.height() + top)
    }

    /** The inverse of [rect]: the offset a screen rect stores for one slot of a piece. */
    fun offset(piece: HUDPiece, rect: RectF, bounds: RectF): HUDOffset {
        val host = hudArea(bounds)
        val anchorRect = base(piece)
        val anchor = anchor(piece)
        // Pieces that cannot be resized always report scale 1.
        val s = if (piece.resizable) (rect.width() / (anchorRect.width() * host.width())).toDouble() else 1.0
        val anchorRX = (rect.left + anchor.x * rect.width() - host.left) / host.width()
        val anchorRY = (rect.top + anchor.y * rect.height() - host.top) / host.height()
        // dx and dy are the anchor's shift from its base position, so a rect made by [rect] with
        // the same bounds gives back its offset.
        return HUDOffset(
            (anchorRX - anchorRect.left - anchor.x * anchorRect.width()).toDouble(),
            (anchorRY - anchorRect.top - anchor.y * anchorRect.height()).toDouble(),
            s)
    }

    /** The default offset of a piece for a touch context; controller layouts keep the base spot. */
    fun touchDefault(piece: HUDPiece, context: HUDTouchContext): HUDOffset = when {
        // Controller layouts use the base spot for every piece, checked before the piece-specific
        // cases.
        context == HUDTouchContext.CONTROLLER -> HUDOffset()
        piece == HUDPiece.CHARACTER_WHEEL && context == HUDTouchContext.SITUATIONAL ->
            HUDOffset(-0.644, -0.343, 0.8)
        piece == HUDPiece.CHARACTER_WHEEL -> HUDOffset(-0.366, -0.283, 1.0)
        piece == HUDPiece.PHONE && context == HUDTouchContext.SITUATIONAL ->
            HUDOffset(-0.2295, -0.143, 1.0)
        piece == HUDPiece.PHONE -> HUDOffset(-0.3746, -0.3746, 0.8)
        else -> HUDOffset()
    }

    /** Resizes a rect to [w] x [h], keeping the piece's anchor point in place. */
    fun resized(piece: HUDPiece, from: RectF, w: Float, h: Float): RectF {
        val anchor = anchor(piece)
        // The anchor point of the old rect stays fixed. With anchor (1, 1) the right and bottom
        // edges stay in place.
        val ax = from.left + anchor.x * from.width()
        val ay = from.top + anchor.y * from.height()
        return RectF(ax - anchor.x * w, ay - anchor.y * h,
                     ax - anchor.x * w + w, ay - anchor.y * h + h)
    }

    /** Stats only moves sideways. */
    fun movesSidewaysOnly(piece: HUDPiece): Boolean = piece == HUDPiece.STATS

    /** The FPS overlay's size. */
    fun fpsSize(lowMemory: Boolean, density: Float): PointF =
        PointF((if (lowMemory) 84 else 68) * density, 24 * density)

    /** The FPS overlay's default rect: bottom-left when the minimap is at the top, else top-left,
     *  below the help bubble when that sits top-left. */
    fun fpsDefault(safe: RectF, size: PointF, minimapAtTop: Boolean, context: HUDTouchContext,
                   helpTopLeft: Boolean, density: Float): RectF {
        val left = safe.left + 12 * density
        if (minimapAtTop) {
            val margin = 8 * density
            return RectF(left, safe.bottom - margin - size.y, size.x + left, safe.bottom - margin)
        }
        // Controller layouts ignore the help bubble and keep the 8 dp margin.
        val helpFraction: Float? = if (helpTopLeft) {
            when (context) {
                HUDTouchContext.CONTROLLER -> null
                HUDTouchContext.SITUATIONAL -> 0.193f
                HUDTouchContext.PAD -> 0.123f
            }
        } else null
        val top = if (helpFraction != null) safe.top + helpFraction * safe.height()
                  else safe.top + 8 * density
        return RectF(left, top, size.x + left, size.y + top)
    }

    /** The 0...1 place of the FPS rect within the free room of the safe area. */
    fun fpsPlace(rect: RectF, safe: RectF): PointF {
        // The room is at least 1 to avoid dividing by zero when the rect is as wide or tall as the
        // safe area.
        val roomX = max(1.0f, safe.width() - rect.width())
        val roomY = max(1.0f, safe.height() - rect.height())
        return PointF(((rect.left - safe.left) / roomX).coerceIn(0.0f, 1.0f),
                      ((rect.top - safe.top) / roomY).coerceIn(0.0f, 1.0f))
    }

    /** The inverse of [fpsPlace]: the FPS rect for a stored place. */
    fun fpsRect(place: PointF, safe: RectF, size: PointF): RectF {
        // The room is at least 0, so an oversized rect starts at the safe area's edge rather than
        // before it.
        val left = safe.left + place.x * max(0.0f, safe.width() - size.x)
        val top = safe.top + place.y * max(0.0f, safe.height() - size.y)
        return RectF(left, top, size.x + left, size.y + top)
    }
}
