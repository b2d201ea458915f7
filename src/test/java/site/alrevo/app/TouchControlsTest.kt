package site.alrevo.app

import android.view.MotionEvent
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import site.alrevo.stubs.GameArchive
import site.alrevo.stubs.Servers
import java.io.File

/** The touch controls over a run, and their rules: contexts, visibility, the camera curve, the pad merge, the stored layout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h390dp-land-xhdpi")
class TouchControlsTest {
    /** The pad the stand-in engine got last: buttons, then left x and y, right x and y, triggers. */
    private fun sentPad() = Engine.getEnv("PG_STANDIN_PAD").split(" ")

    @Test
    fun aThumbOnTheLeftMovesThePadsLeftStick() {
        Servers.start(); Welcome.shown = true
        // The archive is built from the app's manifest into the documents folder, so Home has a
        // game to play.
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
        Device().use {
            it.play()
            // Waits until the overlay has been laid out with a non-zero width.
            it.waitFor("the controls") { (view(TouchControls::class.java)?.width ?: 0) > 0 }
            val controls = it.view(TouchControls::class.java)!!
            val t = SystemClock.uptimeMillis()
            controls.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 400f, 0))
            // This drags 80 px to the right from the touch-down on the left side. Index 1 of the
            // pad is left x, so it must pass 0.5.
            controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 380f, 400f, 0))
            it.settle(100)
            assertTrue(sentPad().toString(), sentPad()[1].toFloat() > 0.5f)
            controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 380f, 400f, 0))
            it.settle(100)
            // Lifting the thumb must bring the stick back to exactly zero.
            assertEquals(0f, sentPad()[1].toFloat(), 0f)
            assertTrue(ShadowLog.getLogsForTag("AlreVo").any { it.msg == "Swipe camera: stick" })
            // The overlay's Settings button opens settings over the game.
            val settings = controls.button("settings")!!.frame
            // The press lands on the centre of the settings button's frame.
            controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, settings.centerX(), settings.centerY(), 0))
            controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, settings.centerX(), settings.centerY(), 0))
            it.settle()
            assertTrue("Cheats" in it.texts())
        }
    }

    @Test
    fun theVehicleCodeAndThePauseMenuPickTheContext() {
        // The pause flag wins over the vehicle code: code 2 with the menu up is MENU.
        assertEquals(ControlContext.MENU, ControlContext.of(2, true))
        assertEquals(ControlContext.ON_FOOT, ControlContext.of(0, false))
        assertEquals(ControlContext.HELI, ControlContext.of(10, false))
        assertEquals(ControlContext.BICYCLE, ControlContext.of(13, false))
        // Code 99 reads as a car.
        assertEquals(ControlContext.CAR, ControlContext.of(99, false))
    }

    @Test
    fun aCarShowsThePedalsAndOnFootTheSprint() {
        Engine.load()
        GameSettings.sprintButton = true
        val controls = TouchControls(RuntimeEnvironment.getApplication())
        // A button counts as shown when its target alpha is above zero, so a fade in progress does
        // not change the answer.
        fun shown(name: String) = controls.button(name)!!.targetAlpha > 0f
        // Code 1 is a car, which shows the pedals and hides sprint and jump. Code 0 is on foot,
        // which shows sprint, as sprintButton is on.
        controls.updateContext(1, false)
        assertTrue(shown("gas") && shown("brake") && !shown("sprint") && !shown("jump"))
        controls.updateContext(0, false)
        assertTrue(shown("sprint") && shown("jump") && !shown("gas"))
    }

    @Test
    fun theCameraStickIgnoresSmallDeflectionsAndCurvesTheRest() {
        // Deflections of 0.05 read as zero on both axes.
        assertEquals(0f to 0f, TouchControls.cameraStick(0.05f, 0.05f, 1f))
        // A deflection of 0.54 along x comes out near 0.528, within 0.005, and y stays exactly 0.
        val (x, y) = TouchControls.cameraStick(0.54f, 0f, 1f)
        assertEquals(0.528f, x, 0.005f)
        assertEquals(0f, y, 0f)
    }

    @Test
    fun mergingPadsKeepsEveryButtonAndTheStrongerAxis() {
        val pad = PadState(buttons = 64, leftX = 0.3f, rightY = 0.5f, leftTrigger = 0.2f)
        pad.merge(PadState(buttons = 4, leftX = -0.8f, rightY = -0.5f, leftTrigger = 0.1f))
        // Buttons 64 and 4 combine to 68. leftX takes -0.8, which is larger in size than 0.3.
        // rightY keeps 0.5, since -0.5 is no stronger. leftTrigger keeps 0.2 over 0.1.
        assertEquals(PadState(buttons = 68, leftX = -0.8f, rightY = 0.5f, leftTrigger = 0.2f), pad)
    }

    @Test
    fun aStoredLayoutEntryKeepsItsPlaceUntilItsGroupIsReset() {
        ControlsLayout.set(ControlsLayout.Entry(0.5, 0.25, 1.2, true), "pad", "pad_a")
        // The group padded begins with the name pad but must be stored apart from it.
        ControlsLayout.set(ControlsLayout.Entry(0.1, 0.2, 1.0, false), "padded", "pad_a")
        // The pad entry is stored under the key pad.pad_a as an array whose fourth value, the true
        // flag, reads back as 1.0.
        assertEquals(1.0, JSONObject(GameSettings.defaults.string("controlsLayout")!!).getJSONArray("pad.pad_a").getDouble(3), 0.0)
        assertTrue(ControlsLayout.isHidden("pad", "pad_a") && ControlsLayout.isHidden("pad", "hideHud"))
        // Reset clears only pad's entries. The entry in padded with the same button name stays.
        ControlsLayout.reset("pad")
        assertNull(ControlsLayout.entry("pad", "pad_a"))
        assertNotNull(ControlsLayout.entry("padded", "pad_a"))
    }
}
