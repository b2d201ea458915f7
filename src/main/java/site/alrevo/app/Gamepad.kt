package site.alrevo.app

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds the current state of a physical controller (a gamepad or a joystick) and
 * assembles it into one [PadState].
 */
object Gamepad {
    /** Whether a controller is connected. */
    var connected = false

    /**
     * Bitmask of held buttons from key events, using the bits given by bit(). Each press or
     * release changes only its own bit.
     */
    private var buttons = 0
    /**
     * D-pad bits from the hat axes. Each motion packet replaces the whole value.
     */
    private var hat = 0
    /**
     * Indices 0 to 3 hold the left and right sticks (X, Y); 4 and 5 hold the left and right
     * triggers.
     */
    private val axes = FloatArray(6)

    fun clear() {
        buttons = 0
        hat = 0
        axes.fill(0f)
    }

    /**
     * The d-pad keys use the same bits that motion() sets from the hat, so state() reports both
     * sources alike. Bits 1 and 2 (L2, R2) are removed from the held mask in state().
     */
    private fun bit(code: Int) = when (code) {
        KeyEvent.KEYCODE_BUTTON_A -> 64
        KeyEvent.KEYCODE_BUTTON_B -> 32
        KeyEvent.KEYCODE_BUTTON_X -> 128
        KeyEvent.KEYCODE_BUTTON_Y -> 16
        KeyEvent.KEYCODE_BUTTON_L1 -> 4
        KeyEvent.KEYCODE_BUTTON_R1 -> 8
        KeyEvent.KEYCODE_BUTTON_L2 -> 1
        KeyEvent.KEYCODE_BUTTON_R2 -> 2
        KeyEvent.KEYCODE_BUTTON_THUMBL -> 512
        KeyEvent.KEYCODE_BUTTON_THUMBR -> 1024
        KeyEvent.KEYCODE_BUTTON_START -> 2048
        KeyEvent.KEYCODE_BUTTON_SELECT -> 256
        KeyEvent.KEYCODE_DPAD_UP -> 4096
        KeyEvent.KEYCODE_DPAD_DOWN -> 16384
        KeyEvent.KEYCODE_DPAD_LEFT -> 32768
        KeyEvent.KEYCODE_DPAD_RIGHT -> 8192
        else -> 0
    }

    private fun fromPad(event: KeyEvent): Boolean {
        val source = event.source
        return source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
    }

    /** Folds a controller button into the mask; true if the key was a button. */
    fun key(event: KeyEvent): Boolean {
        if (!fromPad(event)) return false
        val button = bit(event.keyCode)
        if (button == 0) return false
        // A release clears only this button's bit, so a release with no earlier press leaves the
        // mask as it was.
        buttons = if (event.action == KeyEvent.ACTION_DOWN) buttons or button else buttons and button.inv()
        return true
    }

    /** A controller axis, with values inside the device's flat region dropped. */
    private fun motionAxis(event: MotionEvent, device: InputDevice?, axis: Int): Float {
        val value = event.getAxisValue(axis)
        // With no device or no range for this axis, flat is 0, so any nonzero value gets through.
        val flat = device?.getMotionRange(axis, event.source)?.flat ?: 0f
        return if (abs(value) > flat) value else 0f
    }

    /** Reads a joystick motion packet. True if it carried controller input. */
    fun motion(event: MotionEvent): Boolean {
        val source = event.source and InputDevice.SOURCE_JOYSTICK
        // Other actions and non-joystick sources leave the stored axes and hat untouched.
        if (source != InputDevice.SOURCE_JOYSTICK || event.action != MotionEvent.ACTION_MOVE) {
            return false
        }
        val device = event.device
        axes[0] = motionAxis(event, device, MotionEvent.AXIS_X)
        // Android reports up as negative Y, so both Y axes are negated to make up positive.
        axes[1] = -motionAxis(event, device, MotionEvent.AXIS_Y)
        axes[2] = motionAxis(event, device, MotionEvent.AXIS_Z)
        axes[3] = -motionAxis(event, device, MotionEvent.AXIS_RZ)
        // Controllers report triggers on either the trigger or the brake/gas axis; max takes
        // whichever one moved.
        val left = max(motionAxis(event, device, MotionEvent.AXIS_LTRIGGER), motionAxis(event, device, MotionEvent.AXIS_BRAKE))
        val right = max(motionAxis(event, device, MotionEvent.AXIS_RTRIGGER), motionAxis(event, device, MotionEvent.AXIS_GAS))
        axes[4] = left
        axes[5] = right
        // Hat values skip the flat filter; ±0.5 splits each direction from its centre.
        val hx = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        var mask = 0
        if (hx < -0.5f) mask = mask or 32768 else if (hx > 0.5f) mask = mask or 8192
        if (hy < -0.5f) mask = mask or 4096 else if (hy > 0.5f) mask = mask or 16384
        hat = mask
        return true
    }

    /** The current controller state. */
    internal fun state(): PadState {
        // The digital triggers (bits 1 and 2) are reported on the trigger axes instead.
        val held = (buttons or hat) and 3.inv()
        val lx = axes[0]
        val ly = axes[1]
        val rx = axes[2]
        val ry = axes[3]
        // A digital trigger press counts as fully pulled (1f), whatever the axis reads.
        val lt = if (buttons and 1 != 0) 1f else axes[4]
        val rt = if (buttons and 2 != 0) 1f else axes[5]
        return PadState(held, lx, ly, rx, ry, lt, rt)
    }
}
