package site.alrevo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the on-screen control buttons and floating sticks. Buttons use an icon bitmap
 * from ControlStyle when one exists, else a bold glyph.
 */
internal class ControlPainter(private val context: Context) {

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFFFFF00.toInt()   // yellow
        pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
    }
    private val density = context.resources.displayMetrics.density

    fun button(canvas: Canvas, b: ControlButton, now: Long) {
        val alpha = b.alpha
        val rect = RectF(b.frame)
        // A pressed button shrinks by 3% of its width on each side, so a 100 px button draws 94 px
        // wide.
        if (b.pressed) rect.inset(rect.width() * 0.03f, rect.width() * 0.03f)
        // Half the width rounds a square frame into a full circle.
        val corner = if (b.isPedal) 18 * density else rect.width() / 2   // pill vs circle

        // Flashing prompt halo: an alpha pulse around the button so it reads as
        // "this is the one to press".
        if (b.prompted) {
            // The pulse runs from 0.3 to 1.0 with a 1.5 s period. At now = 375 ms the sine is 1,
            // giving full brightness.
            val pulse = 0.3f + 0.7f * (0.5f + 0.5f * sin(now / 1000.0 * Math.PI / 0.75).toFloat())
            // Setting the colour also resets the shared paint's alpha, so alpha is always assigned
            // after the colour.
            stroke.color = ControlStyle.accent
            stroke.strokeWidth = 3 * density
            stroke.alpha = (255 * alpha * pulse).toInt()
            val halo = RectF(rect); halo.inset(-4 * density, -4 * density)
            canvas.drawRoundRect(halo, corner + 4 * density, corner + 4 * density, stroke)
        }

        fill.color = if (b.pressed) Color.argb((0.85f * 255 * alpha).toInt(), 255, 255, 255)
                     else Color.argb((0.3f * 255 * alpha).toInt(), 0, 0, 0)
        canvas.drawRoundRect(rect, corner, corner, fill)

        // Rim — brighter full circle when pressed, faint when idle.
        stroke.strokeWidth = 1 * density
        stroke.color = Color.WHITE
        stroke.alpha = ((if (b.pressed) 0.9f else 0.28f) * 255 * alpha).toInt()
        canvas.drawRoundRect(rect, corner, corner, stroke)

        if (b.active && !b.pressed) {
            stroke.color = ControlStyle.accent
            stroke.strokeWidth = 2.5f * density
            stroke.alpha = (255 * alpha).toInt()
            canvas.drawRoundRect(rect, corner, corner, stroke)
        }

        // Hold-progress ring: an arc from the top sweeping with the held fraction.
        if (b.progress > 0f) {
            stroke.color = Color.WHITE
            stroke.strokeWidth = 3 * density
            stroke.alpha = (255 * alpha * 0.9f).toInt()
            stroke.strokeCap = Paint.Cap.ROUND
            // The arc starts at 12 o'clock. A progress above 1 is clamped to a full ring.
            canvas.drawArc(rect, -90f, 360f * b.progress.coerceIn(0f, 1f), false, stroke)
        }

        val iconSize = min(rect.width(), rect.height()) * 0.56f
        val iconColor = if (b.pressed) black(0.9f * alpha) else white(0.92f * alpha)

        val bitmap = ControlStyle.icon(context, b.icon)
        if (bitmap != null) {
            // SRC_IN recolours the icon's opaque pixels with iconColor and keeps its shape.
            iconPaint.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
            // The bitmap is fitted inside an iconSize square, keeping its aspect. A 200x100 bitmap
            // at iconSize 56 draws 56x28.
            val ratio = bitmap.width.toFloat() / bitmap.height
            val w = if (ratio >= 1f) iconSize else iconSize * ratio
            val h = if (ratio >= 1f) iconSize / ratio else iconSize
            canvas.drawBitmap(bitmap, null,
                RectF(rect.centerX() - w / 2, rect.centerY() - h / 2, rect.centerX() + w / 2, rect.centerY() + h / 2), iconPaint)
        } else {
            glyphPaint.color = iconColor
            glyphPaint.textSize = iconSize * 0.80f
            // The "pad:" and "text:" prefixes show the text after the colon. Otherwise a
            // ControlStyle glyph is used, then the first letter of the name.
            val label = when {
                b.icon.startsWith("pad:") -> b.icon.substringAfter(':')
                b.icon.startsWith("text:") -> b.icon.substringAfter(':')
                else -> ControlStyle.glyph[b.icon] ?: b.name.take(1).uppercase()
            }
            // Labels of more than one character get a smaller size to fit.
            if (label.length > 1) glyphPaint.textSize = iconSize * 0.62f
            // drawText's y is the baseline. Moving it down 0.35 of the text size roughly centres
            // the glyph vertically.
            canvas.drawText(label, rect.centerX(), rect.centerY() + glyphPaint.textSize * 0.35f, glyphPaint)
        }
    }

    /**
     * Draw a set of buttons, easing each toward its [ControlButton.targetAlpha]
     * (exponential ease — call once per frame).
     * Returns true while any fade or flash pulse is still animating.
     */
    fun buttons(canvas: Canvas, list: List<ControlButton>): Boolean {
        val now = SystemClock.uptimeMillis()
        var animate = false
        for (b in list) {
            // Each frame closes 35% of the gap, e.g. 0 → 0.35 → 0.58 toward 1. Within 0.01 it
            // snaps to the target, so the fade ends.
            if (kotlin.math.abs(b.alpha - b.targetAlpha) > 0.01f) {
                b.alpha += (b.targetAlpha - b.alpha) * 0.35f
                animate = true
            } else b.alpha = b.targetAlpha
            // Buttons faded to near zero are not drawn at all.
            if (b.alpha > 0.01f) button(canvas, b, now)
            // The prompt halo is driven by time, so a prompted button keeps the caller redrawing.
            if (b.prompted) animate = true
        }
        return animate
    }

    /** Yellow dashed outline highlighting a button. */
    fun highlight(canvas: Canvas, b: ControlButton) {
        highlightPaint.strokeWidth = 3 * density
        val rect = RectF(b.frame)
        rect.inset(-6 * density, -6 * density)
        val corner = if (b.isPedal) 22 * density else rect.width() / 2
        canvas.drawRoundRect(rect, corner, corner, highlightPaint)
    }

    fun stick(canvas: Canvas, s: FloatingStick) {
        // When not engaged, draw the stick at its last base (idleOrigin), if any.
        val origin = if (s.engaged) s.origin else s.idleOrigin ?: return
        val alpha = if (s.engaged) 1f else 0.55f   // idle base drawn dimmer than engaged
        val radius = s.baseDiameter / 2

        // Sprint outer ring: a bright accent ring drawn OUTSIDE the base.
        if (s.sprinting) {
            stroke.color = ControlStyle.accent
            // This is about 85% opacity.
            stroke.alpha = 0xD8
            stroke.strokeWidth = 3 * density
            canvas.drawCircle(origin.x, origin.y, radius + 6 * density, stroke)
        }

        fill.color = Color.argb((0.12f * 255 * alpha).toInt(), 0, 0, 0)
        canvas.drawCircle(origin.x, origin.y, radius, fill)
        stroke.color = Color.WHITE
        stroke.alpha = (0.3f * 255 * alpha).toInt()
        stroke.strokeWidth = 2 * density
        canvas.drawCircle(origin.x, origin.y, radius, stroke)

        // The knob is offset by value times travel, so x = 1 sits travel pixels right of the base
        // centre.
        fill.color = Color.argb((0.45f * 255 * alpha).toInt(), 255, 255, 255)
        // Knob: the stick value's y axis points up, screen y points down.
        canvas.drawCircle(origin.x + s.value.x * s.travel, origin.y - s.value.y * s.travel,
            s.baseDiameter * 0.43f / 2, fill)
    }

    private fun white(a: Float) = Color.argb((a * 255).toInt(), 255, 255, 255)
    private fun black(a: Float) = Color.argb((a * 255).toInt(), 0, 0, 0)
}
