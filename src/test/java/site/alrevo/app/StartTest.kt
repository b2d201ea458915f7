/*
 * Drives the app through the Device helper in a landscape window the size of a phone, and each
 * test opens it with use so it is closed afterwards. The first test starts with the welcome
 * unseen. It checks that the welcome's choices show up in PerformanceTarget and GameSettings once
 * LET'S GO is tapped. The other tests go through home, which marks the welcome as seen first, and
 * then check what Home's cards, tabs, pad keys and menus change or show.
 */
package site.alrevo.app

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as a phone runs it: intro, welcome on a first start, then home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h390dp-land-xhdpi")
class StartTest {
    /**
     * Welcome.shown is set before the Device is built, so the start skips the welcome and lands on
     * Home.
     */
    private fun home(test: (Device) -> Unit) { Welcome.shown = true; Device().use(test) }

    @Test
    fun firstStartWalksTheWelcomeAndStoresItsChoices() = Device().use { device ->
        assertTrue(device.texts().toString(), "WELCOME TO FIVE STAR PORT" in device.texts())
        // This is checked right at start-up, before any tap, so the value comes from launching the
        // app and not from the welcome's choices.
        assertEquals("3", NativeEnv.get("PG_MESH_RELEASE"))
        device.tap("CONTINUE")
        device.tap("QUALITY")
        device.tap("CONTINUE")
        device.tap("SITUATIONAL")
        device.tap("CONTINUE")
        device.tap("JOYSTICK")
        // The welcome still counts as unseen after the last choice. Only after LET'S GO do the
        // asserts find it marked, and the choices set.
        assertFalse(Welcome.shown)
        device.tap("LET'S GO")
        assertEquals(PerformanceTarget.QUALITY, PerformanceTarget.chosen)
        assertEquals(GameSettings.TouchScheme.SITUATIONAL, GameSettings.touchScheme)
        // The JOYSTICK choice is stored as the STICK camera mode.
        assertEquals(GameSettings.CameraTouchMode.STICK, GameSettings.cameraTouchMode)
        assertTrue(Welcome.shown)
        assertTrue(device.texts().toString(), "MODS & PATCHES" in device.texts())
    }

    @Test
    fun laterStartShowsHomeAndItsCardsAnswerTapsAndPad() {
        home { device ->
        assertTrue(device.texts().toString(), "STORY MODE" in device.texts() && "WELCOME TO FIVE STAR PORT" !in device.texts())
        device.tap("SANDBOX")
        assertEquals(GameMode.SANDBOX, GameSettings.gameMode)
        assertTrue("Free roam anywhere on the map with every weapon. No missions." in device.texts())
        // Pad input alone must reach the performance tiles, seen here through Balanced's About 60
        // FPS line.
        device.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue("Balanced and its tiles", "About 60 FPS" in device.texts())
        device.tap("Steady 60 FPS")
        assertEquals(PerformanceTarget.PERFORMANCE, PerformanceTarget.chosen)
        // R1 and L1 step through the tabs. One tab shows COMING SOON without SELF RADIO, and L1
        // brings back the one with SELF RADIO.
        device.press(KeyEvent.KEYCODE_BUTTON_R1)
        assertTrue("COMING SOON" in device.texts() && "SELF RADIO" !in device.texts())
        device.press(KeyEvent.KEYCODE_BUTTON_L1)
        assertTrue("SELF RADIO" in device.texts())
        device.tap("ONLINE")
        assertTrue("COMING SOON" in device.texts())
        // Tapping PLAY takes Home away from the ONLINE tab's COMING SOON text.
        device.tap("PLAY")
        assertFalse("COMING SOON" in device.texts())
        }
    }

    @Test
    fun tappedPerformanceGoalShowsItsTickAndNoteAtOnce() {
        home { device ->
        device.tap("PERFORMANCE")
        val note = "Pick a goal and it fine-tunes itself while you play."
        // Before a goal is picked, the note is shown and there is no tick. Picking BALANCED swaps
        // them, and its new line names the screen's refresh rate.
        assertTrue(device.texts().toString(), device.texts().any { note in it } && "\u2713" !in device.texts())
        device.tap("BALANCED")
        assertTrue(device.texts().toString(), "\u2713" in device.texts() && device.texts().none { note in it })
        assertTrue(device.texts().any { it.endsWith("Hz screen. Fine-tunes itself while you play.") })
        }
    }

    @Test
    fun linkTabOpensItsAddressInTheBrowser() {
        home { device ->
        device.tap("DISCORD")
        // Robolectric records the started Intent instead of opening a browser, so the tab's effect
        // is read back from the activity's shadow.
        val sent = shadowOf(device.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://discord.gg/exampleinvite", sent.dataString)
        }
    }

    @Test
    fun sandboxMapMenuOffersItsMaps() {
        home { device ->
        device.tap("SANDBOX")
        val maps = GameSettings.sandboxMapTitles
        // The closed menu's label is the current map title followed by a small down-pointing
        // triangle, and tapping it lists every title.
        device.tap("${maps[0]} \u25be")
        assertTrue(device.texts().toString(), maps.all { it in device.texts() })
        device.tap(maps[1])
        // Tapping the second map does not choose it, so its title is still on screen.
        assertTrue("the test map can't be picked without it", maps[1] in device.texts())
        device.tap(maps[0])
        // Choosing the first map closes the list and keeps index 0 stored.
        assertFalse(maps[1] in device.texts())
        assertEquals(0, GameSettings.sandboxMap)
        }
    }
}
