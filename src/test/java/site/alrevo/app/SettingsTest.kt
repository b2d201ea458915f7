/*
 * Tests Settings on a landscape phone configuration through Device: taps by visible text, pad and
 * shoulder-button presses, focus checks and the intents a row starts. The settings helper marks
 * the welcome as shown, then opens a tab from home (SETTINGS unless told otherwise) and a category
 * if one is given, before handing the Device to the test body. Tests check that a tap writes its
 * GameSettings value, that rows appear and disappear with the settings they depend on, and that
 * pad focus survives pages being pushed and rebuilt. They also check that the picker, share and
 * browser intents carry the right data.
 */
package site.alrevo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import java.io.File

/** Settings as the running app opens them from home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h390dp-land-xhdpi")
class SettingsTest {
    /**
     * use closes the Device when the body returns, even when an assertion throws.
     */
    private fun settings(category: String? = null, tab: String = "SETTINGS", test: (Device) -> Unit) {
        Welcome.shown = true
        Device().use { device ->
            device.tap(tab)
            category?.let(device::tap)
            test(device)
        }
    }

    /**
     * On failure, the message lists every text on screen.
     */
    private fun Device.shows(vararg texts: String) = texts().let { shown -> assertTrue(shown.toString(), texts.all { it in shown }) }

    /** The share sheet or browser the last tap opened. */
    private fun Device.opened(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun opensFromHomeMovesBetweenCategoriesAndGoesBack() = settings { device ->
        device.shows("SETTINGS", "GRAPHICS")
        device.tap("Controls")
        device.shows("CONTROLS")
        device.tap("Language and saves")
        device.tap("Manage saves")
        device.shows("MANAGE SAVES")
        // After touch, a pad's first direction enters the open page's first row, and B goes back one page.
        device.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("No Story saves yet", device.focused().first())
        // B leaves Manage saves for its category page. Back then leaves the category for a screen
        // showing MODS & PATCHES and ONLINE.
        device.press(KeyEvent.KEYCODE_BUTTON_B)
        device.shows("LANGUAGE AND SAVES")
        device.press(KeyEvent.KEYCODE_BACK)
        device.shows("MODS & PATCHES", "ONLINE")
        // Two R1 presses move across to the GRAPHICS page.
        device.press(KeyEvent.KEYCODE_BUTTON_R1)
        device.press(KeyEvent.KEYCODE_BUTTON_R1)
        device.shows("GRAPHICS")
        device.tap("BACK")
        device.press(KeyEvent.KEYCODE_BUTTON_L1)
        device.tap("PERFORMANCE")
        device.tap("ADVANCED GRAPHICS")
        device.shows("SETTINGS", "GRAPHICS")
    }

    /** Moves the pad down the open page until [row] holds the focus. */
    private fun Device.padTo(row: String) {
        // Checks before each press, so it stops on the row itself; after 12 presses without
        // reaching the row, it fails.
        repeat(12) { if (focused().firstOrNull() == row) return; press(KeyEvent.KEYCODE_DPAD_DOWN) }
        error("the pad never reached \"$row\"")
    }

    @Test
    fun aPadFromTheStartMovesInThePageAndLeftGoesToTheCategories() {
        Welcome.shown = true
        // A game folder that misses a file: Game files' card pushes its first row below the screen.
        GameFiles.entries(File("src/main/assets/manifest.json")).filter { !it.first.endsWith("world.rpf") }.forEach { (path, size) ->
            File(Paths.documents, "My game/$path").apply { parentFile.mkdirs() }.writeBytes(ByteArray(size.toInt()))
        }
        // From the start, with no touch at all, two R1 presses reach GRAPHICS.
        Device().use { device ->
            device.press(KeyEvent.KEYCODE_BUTTON_R1)
            device.press(KeyEvent.KEYCODE_BUTTON_R1)
            device.shows("GRAPHICS")
            // Down enters the page's first row.
            device.press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals("Ultra Performance", device.focused().first())
            device.press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals("Battery", device.focused().first())
            // Left goes to the category list, onto the open category.
            device.press(KeyEvent.KEYCODE_DPAD_LEFT)
            assertEquals("Graphics", device.focused().first())
            // Moving down the categories opens each one as soon as it holds the focus.
            device.press(KeyEvent.KEYCODE_DPAD_DOWN)
            device.shows("CONTROLS")
            device.press(KeyEvent.KEYCODE_DPAD_DOWN)
            device.press(KeyEvent.KEYCODE_DPAD_DOWN)
            // Only world.rpf was left out, and every other file has its listed size in zero bytes.
            // The check reports its result from background work, so the test waits for it.
            device.waitFor("the check") { "SOME GAME FILES ARE MISSING" in texts() }
            // Right still reaches that first row, and down then goes to the next.
            device.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            assertEquals("Show every problem", device.focused().first())
            device.press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals("Play anyway", device.focused().first())
        }
    }

    @Test
    fun rowsThatPushOrRebuildThePageKeepThePadsFocus() = settings("Language and saves") { device ->
        device.press(KeyEvent.KEYCODE_DPAD_DOWN)
        device.padTo("Manage saves")
        // A opens the focused row, and after B the focus returns to the row that opened the page.
        device.press(KeyEvent.KEYCODE_BUTTON_A)
        device.shows("MANAGE SAVES")
        assertEquals("No Story saves yet", device.focused().first())
        device.press(KeyEvent.KEYCODE_BUTTON_B)
        device.shows("LANGUAGE AND SAVES")
        assertEquals("Manage saves", device.focused().first())
        // The switch rebuilds the page: the focus stays on it, and down goes on from there.
        val keep = GameSettings.sandboxKeeps(0)
        device.padTo("Sandbox: keep the character")
        device.press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(!keep, GameSettings.sandboxKeeps(0))
        device.shows("LANGUAGE AND SAVES")
        assertEquals("Sandbox: keep the character", device.focused().first())
        device.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Sandbox: keep the place", device.focused().first())
    }

    @Test
    fun graphicsChangesAreStoredAndTheNoteWarnsOfMemory() {
        // A texture override and a 720 render height, set before the page opens, make its single
        // note start with the memory warning and end with the hints on Auto, 540p and when changes
        // apply.
        GameSettings.graphicsOverrides = mapOf("textureQuality" to "2")
        GameSettings.renderHeight = 720
        settings { device ->
            assertTrue(device.texts().any { it.startsWith("\u26a0\ufe0e Likely too much for this device's memory") && it.endsWith("Try Auto or 540p. Resolution changes apply right away. Presets apply when you press Play.") })
            device.tap("Balanced")
            assertEquals(GraphicsPreset.BALANCED, GameSettings.graphicsPreset)
            // reveal scrolls the row into view before the tap.
            device.reveal("Resolution")
            device.tap("Resolution")
            // Native (780p) is the configuration's 390dp height at xhdpi's 2× density, and Auto
            // picks 720p here.
            device.shows("Auto (720p)", "540p", "Native (780p)", "Likely too much for this device's memory")
            device.tap("Native (780p)")
            // 780 is stored at once, and a dialog then offers Auto instead.
            assertEquals(780, GameSettings.renderHeight)
            device.shows("This resolution may be too much")
            device.tap("USE AUTO")
            // 0 is the value stored for Auto.
            assertEquals(0, GameSettings.renderHeight)
            val fill = GameSettings.matchScreenShape
            device.tap("Fill the screen")
            assertEquals(!fill, GameSettings.matchScreenShape)
            device.reveal("Frame rate")
            device.tap("Frame rate")
            device.tap("60 FPS")
            assertEquals(60, GameSettings.frameRateCap)
            device.shows("60 FPS")
            // Show FPS starts on, so one tap turns it off.
            device.tap("Show FPS")
            assertFalse(GameSettings.showFPS)
            device.reveal("Steady when hot")
            device.tap("Steady when hot")
            assertTrue(GameSettings.steadyWhenHot)
            device.reveal("Memory cap")
            device.tap("Memory cap")
            device.tap("2048 MB")
            assertEquals(2048, GameSettings.memoryCapMB)
            device.reveal("Shadows")
            device.tap("Shadows")
            device.tap("Off")
            // Shadows set to Off is stored as the override "-1" under shadowQuality.
            assertEquals("-1", GameSettings.graphicsOverrides["shadowQuality"])
        }
    }

    @Test
    fun controlsRowsFollowTheSettingsTheyDependOn() = settings(tab = "CONTROLS") { device ->
        device.tap("Touch scheme")
        // The controller scheme brings in the camera and aim stick speed rows.
        device.tap("Controller buttons")
        assertEquals(GameSettings.TouchScheme.CONTROLLER, GameSettings.touchScheme)
        device.shows("Controller buttons", "Camera stick speed", "Aim stick speed")
        // The swipe camera mode hides the camera stick speed row.
        device.tap("Camera")
        device.tap("Swipe (mouse experiment)")
        assertEquals(GameSettings.CameraTouchMode.SWIPE_MOUSE, GameSettings.cameraTouchMode)
        assertFalse("Camera stick speed" in device.texts())
        // Tapping 200 to the right of the 5.0× label moves the value above 20.
        device.tap("5.0\u00d7", dx = 200f)
        assertTrue(GameSettings.mouseLookSensitivity > 20)
        device.reveal("Fire also aims")
        val fire = GameSettings.fireAlsoAims
        device.tap("Fire also aims")
        assertEquals(!fire, GameSettings.fireAlsoAims)
        device.reveal("Tilt steering")
        // Gyro sensitivity stays hidden until the gyro is set to While aiming, which is stored as
        // 1.
        assertFalse("Gyro sensitivity" in device.texts())
        device.tap("Gyro")
        device.tap("While aiming")
        assertEquals(1, GameSettings.gyroAim)
        device.reveal("Gyro sensitivity")
        device.reveal("Tilt steering")
        // Assist brings in a row naming the full-lock angle, the whole part of tiltFullLock.
        device.tap("Tilt steering")
        device.tap("Assist")
        device.reveal("Full lock at ${GameSettings.tiltFullLock.toInt()}°")
    }

    @Test
    fun languageChangesTheTextsAtOnceAndSandboxSwitchesAreKept() = settings("Language and saves") { device ->
        device.tap("App language")
        device.tap("Français")
        // The headings change to French at once.
        device.shows("PARAMÈTRES")
        device.reveal("Sandbox: keep the place")
        // Index 1 is the place switch; flipping it leaves index 0, the character switch, as it
        // was.
        device.tap("Sandbox: keep the place")
        assertFalse(GameSettings.sandboxKeeps(1))
        assertTrue(GameSettings.sandboxKeeps(0))
    }

    @Test
    fun aStorySaveIsImportedListedExportedAndDeleted() = settings("Language and saves") { device ->
        val header = byteArrayOf(0, 0, 0, 1) + "Test Save".toByteArray(Charsets.UTF_16LE)
        // A four-byte prefix, then the save's name in UTF-16LE, then 70_000 zero bytes; the import
        // dialog names the save by that name.
        val picked = File(device.activity.cacheDir, "picked").apply { writeBytes(header + ByteArray(70_000)) }
        device.tap("Import a Story save…")
        val picker = device.opened()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // Robolectric hands the picker's answer back as if the user had chosen the file, and
        // settle lets the import finish.
        shadowOf(device.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        device.settle()
        // Slot 1's file is named SGTA50000, as the export and delete below show.
        device.shows("Save imported", "\"Test Save\" is in save slot 1. Start Story mode, then load it: Pause › Game › Load Game.")
        device.tap("OK")
        device.tap("Manage saves")
        device.shows("Test Save", "1 save")
        device.tap("Test Save")
        device.tap("Export this save…")
        // Export wraps an ACTION_SEND in a chooser, so the send intent is read from EXTRA_INTENT.
        val sent = device.opened().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("/SGTA50000"))
        device.tap("Delete this save")
        // Delete asks first, and only DELETE removes the file, after which the page shows it has
        // no saves.
        device.tap("DELETE")
        assertFalse(File(StorySaves.folder, "SGTA50000").exists())
        device.shows("MANAGE SAVES", "No Story saves yet")
    }

    @Test
    fun deviceSharesTheLogsOrSaysThereAreNone() = settings("This device") { device ->
        device.shows("Extra memory: unknown. The game may use up to 3330 MB.")
        // The 3330 MB above matches the free memory Device gives the phone. With no log file yet,
        // Share log answers with a notice instead of a share sheet.
        device.tap("Share log")
        device.shows("No log yet")
        device.tap("OK")
        File(Paths.documents, "native-port.log").writeText("Engine started\n")
        device.tap("Share log")
        // Once native-port.log exists, the share sheet sends it as plain text.
        val sent = device.opened().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", sent.type)
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("/native-port.log"))
    }

    @Test
    fun creditsLinksOpenInTheBrowser() = settings("Credits") { device ->
        device.reveal("Support the port…")
        // The row lies below the screen, so it is revealed first; the tap then opens the browser
        // on its page.
        device.tap("Support the port…")
        assertEquals(Uri.parse("https://portsite.example/support"), device.opened().data)
    }
}
