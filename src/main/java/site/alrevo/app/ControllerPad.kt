/*
 * A multi-touch gamepad view that binds each pointer landing on a control to a role (stick,
 * trigger or button) in a map keyed by pointer id. Later moves and lifts update only that role.
 * padState() folds the live roles into a PadState snapshot and keeps the previous button mask, so
 * it is meant to be polled repeatedly. updateVisibility() recomputes which controls can be hit and
 * how opaque they are, then re-runs layout, which places controls in the display-cutout safe area
 * from normalized anchors, cluster offsets and saved layout entries.
 */
package site.alrevo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

// The on-screen gamepad drawn over the scene: two floating sticks, triggers and
// buttons, hit-tested per pointer and read back as a PadState.
class ControllerPad(context: Context) : View(context) {

    /**
     * Key under which every control's saved layout entry is looked up in ControlsLayout.
     */
    companion object { const val LAYOUT_GROUP = "pad" }

    // One control's placement in normalized safe-area coordinates.
    private class Spec(
        val name: String,
        val icon: String,
        val label: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val pad: Int? = null, // button bit reported while held
        val pedal: Boolean = false, // lt/rt trigger pedals
        val group: Int = 0, // nonzero: a held press slides between members of the group
    )

    // The default layout; the player's saved ControlsLayout entries override it.
    private val specs = listOf(
        Spec("pad_ls", "pad:L", tr("Left stick"), 0.120f, 0.640f, 128f, 128f),
        Spec("pad_rs", "pad:R", tr("Right stick"), 0.640f, 0.760f, 116f, 116f),
        Spec("pad_y", "script_y", tr("Y"), 0.875f,0.560f, 54f, 54f, pad = 16, group = 1),
        Spec("pad_a", "script_a", tr("A"), 0.875f,0.560f, 54f, 54f, pad = 64, group = 1),
        Spec("pad_x", "script_x", tr("X"), 0.875f,0.560f, 54f, 54f, pad = 128, group = 1),
        Spec("pad_b", "script_b", tr("B"), 0.875f,0.560f, 54f, 54f, pad = 32, group = 1),
        Spec("pad_lb", "script_lb", tr("LB"), 0.160f, 0.130f, 50f, 50f, pad = 4),
        Spec("pad_rb", "script_rb", tr("RB"), 0.840f, 0.130f, 50f, 50f, pad = 8),
        Spec("pad_lt", "script_lt", tr("LT"), 0.050f, 0.270f, 58f, 72f, pedal = true),
        Spec("pad_rt", "script_rt", tr("RT"), 0.950f, 0.270f, 58f, 72f, pedal = true),
        Spec("pad_l3", "script_ls", tr("Left stick click"), 0.240f, 0.380f, 42f, 42f, pad = 512),
        Spec("pad_r3", "script_rs", tr("Right stick click"), 0.660f, 0.500f, 42f, 42f, pad = 1024),
        Spec("pad_view", "pad:\u29C9", tr("View"), 0.400f, 0.080f, 42f, 42f, pad = 256),
        Spec("pad_menu","pad:\u2261", tr("Menu"), 0.465f,0.080f, 42f, 42f, pad = 2048),
        Spec("pad_up", "up", tr("D-pad up"), 0.320f, 0.620f, 48f, 48f, pad = 4096, group = 2),
        Spec("pad_down", "down", tr("D-pad down"), 0.320f, 0.620f, 48f, 48f, pad = 16384, group = 2),
        Spec("pad_left", "left", tr("D-pad left"), 0.320f, 0.620f, 48f, 48f, pad = 32768, group = 2),
        Spec("pad_right", "right", tr("D-pad right"), 0.320f, 0.620f, 48f, 48f, pad = 8192, group = 2),
    )

    /**
     * Built in the same order as specs; spec() and the zip in layoutControls depend on that index
     * pairing.
     */
    private val buttons = specs.map { s ->
        ControlButton(s.name, s.icon, s.label).also {
            it.isPedal = s.pedal
        }
    }
    /**
     * Maps a button back to its spec by list index; a button not in this list gives index -1 and
     * throws.
     */
    private fun spec(b: ControlButton) = specs[buttons.indexOf(b)]

    private val leftZone = named("pad_ls")
    private val rightZone = named("pad_rs")
    private val leftTrigger = named("pad_lt")
    private val rightTrigger = named("pad_rt")
    /**
     * Throws if no control has the name, so these names must match the specs above.
     */
    private fun named(name: String) = buttons.first { it.name == name }

    private enum class Stick { LEFT, RIGHT }
    private val leftStick = FloatingStick()
    private val rightStick = FloatingStick()
    private fun stickOf(s: Stick) = if (s === Stick.LEFT) leftStick else rightStick
    private fun zone(s: Stick) = if (s === Stick.LEFT) leftZone else rightZone

    private sealed class Role {
        data class StickRole(val stick: Stick) : Role()
        data class Trigger(val button: ControlButton, val startY: Float) : Role()
        data class Btn(val button: ControlButton) : Role()
    }

    /**
     * begin() adds an entry, move() reads it and end() removes it, so one pointer holds at most
     * one role.
     */
    private val roles = HashMap<Int, Role>() // pointer id to role
    private val triggerValues = HashMap<ControlButton, Float>()

    private val density = resources.displayMetrics.density
    private val painter = ControlPainter(context)
    /**
     * Times are in seconds from SystemClock.uptimeMillis.
     */
    private val pressedAt = HashMap<Int, Double>() // press time per button bit, so quick taps still register
    /**
     * Button mask from the previous padState() call, used to spot newly pressed bits.
     */
    private var lastHeld = 0

    var editing: Boolean = false
        set(v) { field = v; updateVisibility() }

    // The control drawn highlighted; null clears it.
    internal var highlighted: ControlButton? = null
        set(v) { field = v; invalidate() }

    /**
     * Only these controls can be hit; while editing this includes controls the player hid.
     */
    private var visible: List<ControlButton> = emptyList()

    /**
     * Stick zones get a 20 dp hit margin and other controls 6 dp. When margins overlap, the
     * control whose center is nearest the touch wins. This separates the face buttons and d-pad,
     * whose members share one anchor and differ only by their layout offsets.
     */
    private fun buttonAt(x: Float, y: Float, group: Int? = null): ControlButton? {
        return visible
            .filter { group == null || spec(it).group == group }
            .filter { it.contains(x, y, (if (it === leftZone || it === rightZone) 20 else 6) * density) }
            .minByOrNull { hypot((it.centerX - x).toDouble(), (it.centerY - y).toDouble()).toFloat() }
    }

    private fun begin(id: Int, x: Float, y: Float): Boolean {
        val b = buttonAt(x, y) ?: return false
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        when {
            b === leftZone || b === rightZone -> {
                val stick = if (b === leftZone) Stick.LEFT else Stick.RIGHT
                // A second finger on a stick that is already held is consumed but gets no role, so
                // its moves and lifts do nothing.
                if (roles.values.any { it is Role.StickRole && it.stick === stick }) return true
                roles[id] = Role.StickRole(stick)
                stickOf(stick).begin(x, y)
                // Re-runs visibility so the now-active stick zone is dimmed.
                updateVisibility()
            }
            b === leftTrigger || b === rightTrigger -> {
                b.pressed = true
                roles[id] = Role.Trigger(b, y)
                // A trigger starts fully pressed; move() can only lower the value.
                triggerValues[b] = 1f
            }
            else -> {
                b.pressed = true
                roles[id] = Role.Btn(b)
            }
        }
        return true
    }

    private fun move(id: Int, x: Float, y: Float) {
        when (val r = roles[id] ?: return) {
            is Role.StickRole -> stickOf(r.stick).move(x, y)
            is Role.Trigger -> {
                // Travel is at least 40 dp so short trigger frames still give a usable range.
                val travel = maxOf(40 * density, r.button.frame.height())
                // Dragging up eases the trigger. With travel 80 px, moving 20 px up gives 1 -
                // 20/80 = 0.75. Moving down gives a value above 1, which is clamped back to 1.
                val v = 1f - (r.startY - y) / travel
                triggerValues[r.button] = v.coerceIn(0f, 1f)
            }
            is Role.Btn -> {
                val group = spec(r.button).group
                // Only grouped buttons slide, and not while the finger is still within 6 dp of the
                // current button.
                if (group == 0 || r.button.contains(x, y, 6 * density)) return
                val over = buttonAt(x, y, group)
                // A member another finger already holds is skipped, so two pointers never share
                // one button.
                if (over != null && over !== r.button && !over.pressed) {
                    r.button.pressed = false
                    over.pressed = true
                    roles[id] = Role.Btn(over)
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
            }
        }
    }

    private fun end(id: Int) {
        // Ids without a role, such as a finger that missed every control, are ignored.
        val r = roles.remove(id) ?: return
        when (r) {
            is Role.StickRole -> { stickOf(r.stick).end(); updateVisibility() }
            // Another finger on the same trigger keeps it held.
            is Role.Trigger -> if (roles.values.none { it is Role.Trigger && it.button === r.button }) { r.button.pressed = false; triggerValues.remove(r.button) }
            is Role.Btn -> r.button.pressed = false
        }
    }

    internal fun padState(): PadState {
        val snap = PadState()
        var held = 0
        // Converted to seconds to match the 0.07 tap window below.
        val now = SystemClock.uptimeMillis() / 1000.0
        for (role in roles.values) {
            when (role) {
                is Role.StickRole -> {
                    val v = stickOf(role.stick).value
                    if (role.stick === Stick.LEFT) { snap.leftX = v.x; snap.leftY = v.y }
                    else { snap.rightX = v.x; snap.rightY = v.y }
                }
                is Role.Trigger -> {
                    val v = triggerValues[role.button] ?: 0f
                    // Two fingers on one trigger read the same per-button value; max just merges
                    // them.
                    if (role.button === leftTrigger) snap.leftTrigger = maxOf(snap.leftTrigger, v)
                    else snap.rightTrigger = maxOf(snap.rightTrigger, v)
                }
                is Role.Btn -> held = held or (spec(role.button).pad ?: 0)
            }
        }
        var buttons = held
        // The 16 bits cover every pad value in the specs, up to 32768 = 1 shl 15.
        for (i in 0 until 16) {
            val bit = 1 shl i
            // Records the time of a rising edge only, not of every poll while held.
            if (held and bit != 0 && lastHeld and bit == 0) pressedAt[bit] = now
            if (held and bit == 0) pressedAt[bit]?.let {
                // A bit released within 70 ms of its press is still reported. A press at 10.00 s
                // that is released before a poll at 10.05 s still shows in that poll, so a tap
                // between polls is not lost.
                if (now - it < 0.07) buttons = buttons or bit
            }
        }
        // Must be stored every call, or the next call would see stale edges.
        lastHeld = held
        snap.buttons = buttons
        return snap
    }

    fun reset() {
        // Copies the keys because end() removes from roles while iterating.
        for (id in roles.keys.toList()) end(id)
        invalidate()
    }

    // Places every control in the safe area: its spec anchor plus a cluster
    // offset for face buttons and d-pad, or the player's saved entry if any.
    private fun layoutControls() {
        // Before the first measure there is no area to place controls in.
        if (width == 0 || height == 0) return
        val area = safeArea()
        // Scale against an 832x407 dp reference, clamped, times the player's control scale.
        val buttonSize = 58f
        // At density 2, a 1664×814 px area is 832×407 dp, so both ratios are 1 and s =
        // controlScale × 2 px per unit. Inside the loop below, s is shadowed by the spec, but
        // scaled() still uses this scale.
        val s = (minOf(area.width() / density / 832f, area.height() / density / 407f)
            .coerceIn(0.8f, 1.25f) * GameSettings.controlScale.toFloat() * density)
        fun scaled(v: Float) = v * s
        val main = scaled(buttonSize)
        val dpad = scaled(50f)
        // Spreads the four face buttons and the four d-pad arrows around their shared anchor, one
        // button size apart.
        val seedOffset = mapOf(
            "pad_y" to Pair(0f, -main),
            "pad_a" to Pair(0f, main),
            "pad_x" to Pair(-main, 0f),
            "pad_b" to Pair(main, 0f),
            "pad_up" to Pair(0f, -dpad),
            "pad_down" to Pair(0f, dpad),
            "pad_left" to Pair(-dpad, 0f),
            "pad_right" to Pair(dpad, 0f),
        )
        for ((b, s) in buttons.zip(specs)) {
            // Sizes never drop below 40 dp before a saved scale is applied.
            var w = maxOf(40f * density, scaled(s.width))
            var h = maxOf(40f * density, scaled(s.height))
            var cx = area.left + s.x * area.width()
            var cy = area.top + s.y * area.height()
            // The cluster offset applies only to the default anchor; a saved entry replaces the
            // position outright.
            seedOffset[s.name]?.let { (dx, dy) -> cx += dx; cy += dy }
            ControlsLayout.entry(LAYOUT_GROUP, s.name)?.let { e ->
                w = maxOf(36f * density, w * e.scale.toFloat())
                h = maxOf(36f * density, h * e.scale.toFloat()); cx = area.left + e.x.toFloat() * area.width()
                cy = area.top + e.y.toFloat() * area.height()
            }
            b.place(cx, cy, w, h)
        }
        for (s in Stick.entries) {
            // The stick base is 90% of its zone width, and the thumb may travel 36% of it.
            stickOf(s).baseDiameter = zone(s).frame.width() * 0.9f
            stickOf(s).travel = zone(s).frame.width() * 0.36f
        }
    }

    /**
     * Controls are re-placed whenever the view size changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layoutControls()

    override fun onDraw(canvas: Canvas) {
        Stick.entries.forEach { painter.stick(canvas, stickOf(it)) }
        // Returns true while buttons are still animating, which keeps frames coming until they
        // settle.
        val animating = painter.buttons(canvas, buttons)
        // A highlighted control that is hidden outside editing is not drawn.
        val hot = highlighted?.takeIf { it in visible }
        hot?.let { painter.highlight(canvas, it) }
        if (animating) postInvalidateOnAnimation()
    }

    // In edit mode the touch belongs to the editor.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets the editor, or views below, receive the touch.
        if (editing || visibility != View.VISIBLE) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = event.actionIndex
                // A first finger that misses every control declines the gesture so it falls
                // through. A missed extra finger still returns true because the stream is already
                // claimed.
                if (!begin(event.getPointerId(i), event.getX(i), event.getY(i)) &&
                    event.actionMasked == MotionEvent.ACTION_DOWN) return false
            }
            // One ACTION_MOVE carries every pointer, so each one is updated.
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                move(event.getPointerId(i), event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                end(event.getPointerId(event.actionIndex))
            // A cancelled gesture releases every held input.
            MotionEvent.ACTION_CANCEL -> reset()
        }
        invalidate()
        return true
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Hiding the view releases held inputs so none stay stuck on.
        if (visibility != VISIBLE) reset()
    }

    init {
        // This runs after all property initializers above, so buttons and roles already exist.
        updateVisibility()
    }

    // Hit test for the layout editor.
    internal fun editableButton(x: Float, y: Float) = buttonAt(x, y)

    // A point in normalized safe-area coordinates.
    fun normalized(x: Float, y: Float): Pair<Double, Double> {
        // Points outside the area clamp to it; the center of the area maps to (0.5, 0.5).
        val a = safeArea()
        return Pair(
            ((x.coerceIn(a.left, a.right) - a.left) / a.width()).toDouble(),
            ((y.coerceIn(a.top, a.bottom) - a.top) / a.height()).toDouble()
        )
    }

    // The view bounds minus the display cutout's safe insets.
    private fun safeArea(): RectF {
        // Without a cutout, the safe area is the whole view.
        @Suppress("DEPRECATION")
        val cutout = rootWindowInsets?.displayCutout
        return RectF(
            (cutout?.safeInsetLeft ?: 0).toFloat(),
            (cutout?.safeInsetTop ?: 0).toFloat(),
            (width - (cutout?.safeInsetRight ?: 0)).toFloat(),
            (height - (cutout?.safeInsetBottom ?: 0)).toFloat()
        )
    }

    /**
     * A control with no saved entry counts as shown.
     */
    private fun hiddenByPlayer(b: ControlButton) =
        ControlsLayout.entry(LAYOUT_GROUP, b.name)?.hidden ?: false

    fun updateVisibility() {
        // Editing exposes hidden controls so they can be picked and restored.
        visible = buttons.filter { editing || !hiddenByPlayer(it) }
        val alpha = GameSettings.controlOpacity.toFloat()
        for (b in buttons) {
            var a = alpha
            // Hidden controls show at 0.3 in edit mode so the editor can see them. Stick zones run
            // at 60% of the player's opacity.
            if (hiddenByPlayer(b)) a = if (editing) 0.3f else 0f
            else if (b === leftZone || b === rightZone) a *= 0.6f
            // A held stick's zone is halved again, so opacity 1 gives 0.6 × 0.5 = 0.3.
            if (!editing && roles.values.any { it is Role.StickRole && zone(it.stick) === b }) a *= 0.5f
            b.targetAlpha = a
        }
        // Layout re-reads saved entries and the control scale, so their current values take
        // effect.
        layoutControls()
        invalidate()
    }
}
