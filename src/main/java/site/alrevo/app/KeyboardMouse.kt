/*
 * Converts Android keyboard and mouse events into virtual key codes and mouse input, and forwards
 * them to Input. key() and pointer() run per event. They only record state: key presses are sent
 * at once, while releases are queued with a delay. Pointer motion, wheel and button state build up
 * in fields until send(), called repeatedly, flushes due releases. send() also passes whole-unit
 * motion on, keeps fractional remainders and reports whole wheel steps. refresh() tracks whether
 * physical keyboards or mice are attached and drops all held state when neither is.
 */
package site.alrevo.app

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/** Translates keyboard and mouse input to the game's virtual keys and mouse input. */
object KeyboardMouse {
    /**
     * Android key codes not covered by the ranges in virtualKey; two source codes may map to the
     * same target.
     */
    private val table = mapOf(
        66 to 0x0D, 111 to 0x1B, 67 to 0x08, 61 to 0x09, 62 to 0x20,
        69 to 0xBD, 70 to 0xBB, 71 to 0xDB, 72 to 0xDD, 73 to 0xDC,
        74 to 0xBA, 75 to 0xDE, 68 to 0xC0, 55 to 0xBC, 56 to 0xBE, 76 to 0xBF,
        115 to 0x14, 120 to 0x2C, 116 to 0x91, 121 to 0x13, 124 to 0x2D,
        122 to 0x24, 123 to 0x23, 92 to 0x21, 93 to 0x22, 112 to 0x2E,
        22 to 0x27, 21 to 0x25, 20 to 0x28, 19 to 0x26,
        143 to 0x90, 154 to 0x6F, 155 to 0x6A, 156 to 0x6D, 157 to 0x6B,
        160 to 0x0D, 158 to 0x6E, 113 to 0xA2, 59 to 0xA0, 57 to 0xA4,
        117 to 0x5B, 114 to 0xA3, 60 to 0xA1, 58 to 0xA5, 118 to 0x5C,
    )

    /**
     * If a key goes down again before this delay passes, the pending release is cancelled, so no
     * release-then-press pair is sent.
     */
    private const val RELEASE_DELAY_MS = 60L

    /**
     * Keys currently reported down; press reads this to decide whether a combined key stays down.
     */
    private val held = HashSet<Int>()
    /**
     * Release deadline in uptime milliseconds for each key, flushed by send.
     */
    private val releaseAt = HashMap<Int, Long>()
    /**
     * Bitmask of 1, 2 and 4 built in pointer from the primary, secondary and tertiary buttons.
     */
    private var buttons = 0
    private var dx = 0f
    private var dy = 0f
    private var wheel = 0f
    /**
     * Fractional movement carried between send calls so sub-unit motion is not lost.
     */
    private var remainderX = 0f
    private var remainderY = 0f
    private var logged = false
    var firstKey: String? = null
    var hasKeyboard = false
        private set
    var hasMouse = false
        private set

    private val enabled: Boolean get() = GameSettings.keyboardMouse

    fun key(event: KeyEvent): Boolean {
        // The source must contain every SOURCE_KEYBOARD bit; otherwise the event is left
        // unconsumed.
        if (!enabled || event.source and InputDevice.SOURCE_KEYBOARD != InputDevice.SOURCE_KEYBOARD) return false
        if (KeyEvent.isGamepadButton(event.keyCode)) return false
        val vkey = virtualKey(event.keyCode) ?: return false
        // Auto-repeats are consumed but not resent; the key stays down until its up event.
        if (event.repeatCount > 0) return true
        if (!logged) {
            logged = true
            firstKey = "%s as 0x%02X from %s".format(KeyEvent.keyCodeToString(event.keyCode), vkey, event.device?.name ?: "?")
        }
        when (event.action) {
            // Any other action schedules a release at eventTime + 60. Example: up at 100 schedules
            // 160, and a down at 130 cancels it, so the key is never reported released.
            KeyEvent.ACTION_DOWN -> if (releaseAt.remove(vkey) == null) press(vkey, true)
            else -> releaseAt[vkey] = event.eventTime + RELEASE_DELAY_MS
        }
        return true
    }

    fun pointer(event: MotionEvent): Boolean {
        if (!enabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                // Accumulate every historical sample plus the current one.
                for (index in 0..event.historySize) {
                    // An index equal to historySize selects the current sample, so an event with 2
                    // historical samples adds 3 values.
                    dx += if (index < event.historySize) event.getHistoricalX(index) else event.x
                    dy += if (index < event.historySize) event.getHistoricalY(index) else event.y
                }
            }
            MotionEvent.ACTION_SCROLL -> wheel += event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        }
        // Button state is recomputed from every event, whatever its action.
        val state = event.buttonState
        buttons = (if (state and MotionEvent.BUTTON_PRIMARY != 0) 1 else 0) or
            (if (state and MotionEvent.BUTTON_SECONDARY != 0) 2 else 0) or
            (if (state and MotionEvent.BUTTON_TERTIARY != 0) 4 else 0)
        return true
    }

    fun refresh() {
        // Virtual devices are excluded, so only attached hardware counts.
        val devices = InputDevice.getDeviceIds().asList().mapNotNull(InputDevice::getDevice).filter { !it.isVirtual }
        hasKeyboard = devices.any { it.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC }
        hasMouse = devices.any { it.supportsSource(InputDevice.SOURCE_MOUSE) }
        if (!hasKeyboard && !hasMouse) releaseAll()
    }

    fun releaseAll() {
        held.clear()
        releaseAt.clear()
        buttons = 0
        // Input is only called once Engine.loaded is true.
        if (Engine.loaded) Input.releaseAllKeys()
    }

    fun send(focused: Boolean, mouse: Boolean) {
        if (!enabled) return
        if (releaseAt.isNotEmpty()) {
            val now = SystemClock.uptimeMillis()
            // Each due key is released once and dropped; keys with later deadlines stay queued.
            releaseAt.entries.removeAll { (key, due) -> (due <= now).also { if (it) press(key, false) } }
        }
        Input.setMouseFocus(focused, focused && mouse)
        // Example: dx 2.7 plus remainder 0.5 gives 3.2, so 3 is sent and 0.2 kept. toInt truncates
        // toward zero, so -1.5 sends -1 and keeps -0.5.
        val x = dx + remainderX
        val y = dy + remainderY
        val moveX = x.toInt()
        val moveY = y.toInt()
        remainderX = x - moveX
        remainderY = y - moveY
        dx = 0f
        dy = 0f
        // When mouse is true, input is sent on every call even with no motion.
        if (moveX != 0 || moveY != 0 || buttons != 0 || mouse) Input.mouseInput(moveX, moveY, buttons)
        // Truncated the same way; the unsent fraction stays in wheel.
        val clicks = wheel.toInt()
        if (clicks != 0) {
            Input.mouseWheel(clicks)
            wheel -= clicks
        }
    }

    /**
     * For paired keys, the combined code is set down while either member of the pair is held. If
     * both are down and one is released, it stays down.
     */
    private fun press(vkey: Int, down: Boolean) {
        set(vkey, down)
        val modifier = when (vkey) {
            0xA0, 0xA1 -> 0x10
            0xA2, 0xA3 -> 0x11
            0xA4, 0xA5 -> 0x12
            else -> return
        }
        val pair = when (modifier) {
            0x10 -> listOf(0xA0, 0xA1)
            0x11 -> listOf(0xA2, 0xA3)
            else -> listOf(0xA4, 0xA5)
        }
        set(modifier, pair.any(held::contains))
    }

    private fun set(vkey: Int, down: Boolean) {
        if (down) held.add(vkey) else held.remove(vkey)
        Input.setKey(vkey, down)
        Input.asiSetKey(vkey, down)
    }

    /**
     * Example: KEYCODE_F3 is two after KEYCODE_F1, giving 0x72. Codes outside the ranges and table
     * return null.
     */
    fun virtualKey(code: Int): Int? = when (code) {
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> code + 36
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code + 41
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> 0x70 + code - KeyEvent.KEYCODE_F1
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> 0x60 + code - KeyEvent.KEYCODE_NUMPAD_0
        else -> table[code]
    }
}
