package site.alrevo.app

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Mod keys tray state: tracked keys, menu chips, in-menu D-pad, typing mode
 * and pinned keys. The overlay renders from this; this only mutates it.
 */
class ModKeysState {
    var active by mutableStateOf(false)
        private set
    var trayOpen by mutableStateOf(false)
    var keys by mutableStateOf<List<Int>>(emptyList())
        private set
    var menuChips by mutableStateOf<List<Int>>(emptyList())
        private set

    /** In-menu D-pad keys: up, down, left, right, confirm, back (0 = none). */
    var navKeys by mutableStateOf(listOf(0, 0, 0, 0, 0, 0))
        private set

    /** VK_BACK if Backspace is bound, Delete isn't and no text field is up, else VK_DELETE. */
    var deleteKey = 0x2e
        private set
    var typing by mutableStateOf(false)
    var dpadShown by mutableStateOf(false)
        private set
    var request by mutableStateOf<Triple<String, String, Int>?>(null) // title, initial, max
    private var menuWasVisible = false

    /** Fires on active <-> inactive transitions. */
    var activeChanged: (Boolean) -> Unit = {}

    /**
     * Four 256-entry banks indexed by key code (bank 0 at 0, bank 3 at 768), then the menu-visible
     * flag at 1024 and the text-field flag at 1025.
     */
    private val info = ByteArray(1026)
    private val handler = Handler(Looper.getMainLooper())
    private val latched = HashSet<Int>()
    private val queue = ArrayDeque<Int>()
    private var sending = false

    // ── pinned keys ───────────────────────────────────────────────────
    var pinned: List<Int>
        get() = GameSettings.defaults.string("modKeysPinned")?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        set(v) {
            GameSettings.defaults.set("modKeysPinned", v.joinToString(","))
        }

    private var remembered: List<Int>
        get() = GameSettings.defaults.string("modKeysMenuKeys")?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        set(v) {
            GameSettings.defaults.set("modKeysMenuKeys", v.joinToString(","))
        }

    fun togglePin(key: Int) {
        val p = pinned.toMutableList()
        // Pressing the same key again unpins it.
        if (key in p) p.remove(key) else p.add(key)
        pinned = p
    }

    /** Closes the tray and releases its keys. */
    fun close() {
        if (trayOpen) {
            trayOpen = false
            releaseAll()
        }
    }

    fun finishTyping(submit: Boolean, text: String?) {
        if (request != null) {
            // A null text cancels the request.
            Input.asiTextFinish(if (submit) text else null)
            request = null
        } else if (submit) {
            // Submitting without a request types Enter.
            type(listOf(0x0d))
        }
        typing = false
    }

    /** Modifiers are sticky latches toggled on press; other keys follow the press state. */
    fun press(key: Int, down: Boolean) {
        if (key in modifiers) {
            if (down) {
                // A second press of a latched modifier unlatches it and sends its key up.
                if (latched.remove(key)) {
                    Input.asiSetKey(key, false)
                } else {
                    latched.add(key)
                    Input.asiSetKey(key, true)
                }
            }
            return
        }
        Input.asiSetKey(key, down)
        if (!down) {
            // Plain key up: release the latched modifiers.
            latched.forEach { Input.asiSetKey(it, false) }
            latched.clear()
        }
    }

    fun type(keys: List<Int>) {
        queue.addAll(keys)
        pump()
    }

    /** Rebuilds the tray state from the key info reported by Input. */
    fun refresh() {
        Input.asiKeyInfo(info)
        val menuUp = info[1024].toInt() != 0
        val hasField = info[1025].toInt() != 0

        // Masked to 0..255 so a byte such as -1 reads as 255, which keeps the bank-2 counts
        // ordered correctly.
        fun at(bank: Int, vk: Int) = info[bank * 256 + vk].toInt() and 0xff

        // Active = any named key reported in bank 0, 1 or 3; a text field
        // adds the standard keys.
        var tracked = (1..255).filter {
            !(at(0, it) == 0 && at(1, it) == 0 && at(3, it) == 0) && name(it) != null
        }
        // The order is lost here, but it is restored by the sort below.
        if (hasField) tracked = (tracked.toSet() + standardKeys).toList()
        val nowActive = tracked.isNotEmpty()
        if (nowActive != active) {
            active = nowActive
            activeChanged(nowActive)
            if (!nowActive) {
                // Closing first releases the tray keys before the D-pad is hidden.
                close()
                dpadShown = false
            }
        }

        // Text request: close the tray and start typing.
        Input.asiTextRequest()?.map { it.orEmpty() }?.let { fields ->
            close()
            val title = fields[0].ifEmpty { tr("Type text") }
            val initial = fields[1]
            // A missing, unparseable, zero or negative limit falls back to 1023.
            val maxLen = fields[2].toIntOrNull()?.takeIf { it > 0 } ?: 1023
            request = Triple(title, initial, maxLen)
            typing = true
        }
        // While inactive, the chips, the D-pad and the tray keys keep their last values.
        if (!active) return

        // Chip memory: persist every menu-held key ever seen.
        val menuHeld = (1..255).filter { at(2, it) > 0 && name(it) != null }
        // Settings are written only when a new key appears, not on every refresh.
        if (!remembered.containsAll(menuHeld)) {
            remembered = (remembered.toSet() + menuHeld).sorted()
        }

        // Chips: this menu's keys, highest count first, then bank-3 keys,
        // then remembered keys that are bound or usable via a text field.
        val ranked = menuHeld.sortedByDescending { at(2, it) }.toMutableList()
        val previous = (1..255).filter { at(3, it) != 0 && it !in ranked && name(it) != null }
        ranked.addAll(previous)
        ranked.addAll(remembered.filter { it !in ranked && (at(0, it) != 0 || hasField) })
        // Nothing else: fall back to the bound F1-F12 keys.
        if (ranked.isEmpty() && !hasField) {
            // Only F1 to F12 (0x70..0x7b) that are bound in bank 0 are used.
            ranked.addAll(tracked.filter { it in 0x70..0x7b && at(0, it) != 0 })
        }
        // At most three chips are shown.
        menuChips = ranked.take(3)

        // Menu just appeared while the tray is open and not typing: close it.
        if (menuUp && !menuWasVisible && trayOpen && !typing) close()
        menuWasVisible = menuUp

        // Compact in-menu D-pad: the first reported key of each direction.
        // With a text field and no up/down key reported, the NumPad keys
        // are assumed.
        val assumeNumpad = hasField && listOf(0x68, 0x26, 0x62, 0x28).none { at(1, it) != 0 }
        fun pressed(vk: Int) = at(1, vk) != 0 || (assumeNumpad && vk in listOf(0x68, 0x62, 0x64, 0x66, 0x65, 0x60))
        fun pick(vks: List<Int>) = vks.firstOrNull { pressed(it) } ?: 0
        navKeys = listOf(
            pick(listOf(0x68, 0x26)), // up
            pick(listOf(0x62, 0x28)), // down
            pick(listOf(0x64, 0x25)), // left
            pick(listOf(0x66, 0x27)), // right
            pick(listOf(0x65, 0x0d)), // confirm: NUM 5 or Enter
            pick(listOf(0x60, 0x08, 0x1b)), // back: NUM 0 / Backspace / Esc
        )
        // The D-pad needs at least two directions or actions.
        dpadShown = menuUp && navKeys.count { it != 0 } >= 2 && !trayOpen && !typing

        // Tray keys: tracked keys grouped by rank, then by code.
        val all = tracked.sortedWith(compareBy({ rank(it) }, { it }))
        // The list is frozen while the tray is open, so the keys on screen stay put and releaseAll
        // releases those same keys.
        if (all != keys && !trayOpen) keys = all

        // Checks bank 0 only; with a text field up, Delete is always used.
        deleteKey = if (at(0, 0x08) == 0 || at(0, 0x2e) != 0 || hasField) 0x2e else 0x08
    }

    private fun releaseAll() {
        keys.forEach { Input.asiSetKey(it, false) }
        latched.clear()
    }

    private fun pump() {
        // Only one key is in flight at a time; each queued key is held 70 ms and then followed by
        // a 40 ms gap, so five keys take about 550 ms.
        if (sending || queue.isEmpty()) return
        sending = true
        val vk = queue.removeFirst()
        Input.asiSetKey(vk, true)
        handler.postDelayed({
            Input.asiSetKey(vk, false)
            handler.postDelayed({
                sending = false
                pump()
            }, 40)
        }, 70)
    }

    companion object {
        /**
         * Includes the generic and left/right codes, so each code latches on its own.
         */
        val modifiers = setOf(0x10, 0x11, 0x12, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5)

        /**
         * Keys without a name are never tracked or chipped; for example 0x70 gives "F1" and 0x87
         * gives "F24".
         */
        fun name(key: Int): String? = when (key) {
            in 0x70..0x87 -> "F${key - 0x6f}"
            in 0x60..0x69 -> "Num ${key - 0x60}"
            0x6a -> "Num *"
            0x6b -> "Num +"
            0x6d -> "Num −"
            0x6e -> "Num ."
            0x6f -> "Num /"
            in 0x30..0x39, in 0x41..0x5a -> key.toChar().toString()
            0x25 -> "←"
            0x26 -> "↑"
            0x27 -> "→"
            0x28 -> "↓"
            0x21 -> "PgUp"
            0x22 -> "PgDn"
            0x23 -> "End"
            0x24 -> "Home"
            0x2d -> "Ins"
            0x2e -> "Del"
            0x0d -> "Enter"
            0x08 -> "⌫"
            0x1b -> "Esc"
            0x20 -> "Space"
            0x09 -> "Tab"
            0x10, 0xa0, 0xa1 -> if (key == 0xa1) "R Shift" else "Shift"
            0x11, 0xa2, 0xa3 -> if (key == 0xa3) "R Ctrl" else "Ctrl"
            0x12, 0xa4, 0xa5 -> if (key == 0xa5) "R Alt" else "Alt"
            0xba -> ";"
            0xbb -> "="
            0xbc -> ","
            0xbd -> "-"
            0xbe -> "."
            0xbf -> "/"
            0xc0 -> "`"
            0xdb -> "["
            0xdc -> "\\"
            0xdd -> "]"
            0xde -> "'"
            else -> null
        }

        // Keys offered whenever a text field is up: F1-F12, NumPad digits,
        // arrows, Enter/Backspace/Esc/Space/Tab and the modifiers.
        private val standardKeys = (0x70..0x7b) +
            (0x60..0x69) +
            listOf(0x25, 0x26, 0x27, 0x28, 0x0d, 0x08, 0x1b, 0x20, 0x09, 0x10, 0x11, 0x12)

        // F-keys, numpad, arrows/nav, then Enter/Esc, modifiers, letters,
        // digits — the rest.
        fun rank(key: Int): Int = when {
            key in 0x70..0x87 -> 0
            key in 0x60..0x6f -> 1
            key in 0x25..0x28 || key in 0x21..0x24 || key == 0x2d || key == 0x2e -> 2
            key == 0x0d || key == 0x08 || key == 0x1b || key == 0x20 || key == 0x09 -> 3
            key in modifiers -> 4
            key in 0x41..0x5a -> 5
            key in 0x30..0x39 -> 6
            else -> 7
        }

        /** Printable character → VK (US layout), for a typing-mode Send. */
        fun typedKey(c: Char): Int? = when (c.lowercaseChar()) {
            in 'a'..'z' -> c.uppercaseChar().code
            in '0'..'9' -> c.code
            ' ' -> 0x20
            '-', '_' -> 0xbd
            '.' -> 0xbe
            else -> null
        }
    }
}
