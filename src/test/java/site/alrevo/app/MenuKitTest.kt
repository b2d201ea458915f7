/*
 * Tests the key handling of a menu row and the panel stack's root rule. A row handler takes a
 * Compose key event wrapping an Android one, returns whether it consumed the event, and records
 * which actions ran.
 */
package site.alrevo.app

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

@RunWith(RobolectricTestRunner::class)
class MenuKitTest {
    /**
     * The action defaults to key down, the only action rows respond to.
     */
    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN) = ComposeKeyEvent(KeyEvent(action, code))

    @Test
    fun rowKeysActOnKeyDownWhileEnabled() {
        val calls = mutableListOf<String>()
        // Enabled, with a click action, a left action, no third action and a chevron.
        val row = MenuRowKeyHandler(true, { calls += "click" }, { calls += "left" }, null, chevron = true)
        assertTrue(row(key(KeyEvent.KEYCODE_BUTTON_A)))
        // Key up is not consumed and clicks nothing.
        assertFalse(row(key(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP)))
        assertTrue(row(key(KeyEvent.KEYCODE_DPAD_LEFT)))
        assertTrue("chevron rows take right as a click", row(key(KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertFalse(row(key(KeyEvent.KEYCODE_BUTTON_X)))
        // A disabled row consumes nothing and never runs its click; right without a chevron or
        // third action, and centre without a click action, are refused too.
        assertFalse(MenuRowKeyHandler(false, { calls += "disabled" }, null, null, false)(key(KeyEvent.KEYCODE_ENTER)))
        assertFalse(MenuRowKeyHandler(true, null, null, null, false)(key(KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertFalse(MenuRowKeyHandler(true, null, null, null, true)(key(KeyEvent.KEYCODE_DPAD_CENTER)))
        // Only three actions ran: click from A, left, and click from right on the chevron row.
        assertEquals(listOf("click", "left", "click"), calls)
    }

    @Test
    fun panelStackNeverPopsItsRoot() {
        val root = PanelPage("Root") {}
        val stack = PanelStack(root)
        // Popping the root returns false and leaves it on top.
        assertFalse(stack.pop())
        stack.push(PanelPage("Deeper") {})
        assertEquals("Deeper", stack.top.title)
        assertTrue(stack.pop())
        assertEquals(root, stack.top)
    }
}
