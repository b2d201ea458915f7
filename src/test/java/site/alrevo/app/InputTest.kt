/*
 * Sends controller, mouse, keyboard, gyroscope and light-bar input through Robolectric and checks
 * both what reaches the engine during a run and the rules of each input piece on its own. Tests
 * that play copy the game into the documents folder and start the servers so Play can begin; the
 * engine then exposes what it received through variables read with Engine.getEnv. Input devices
 * are registered with the shadow InputManager and sensors with the shadow SensorManager, while two
 * custom shadows take the place of controller ports and pointer capture. Timing tests advance the
 * main looper by exact durations to reach edges such as the delay before a released key is let go.
 */
package site.alrevo.app

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowSensor
import site.alrevo.stubs.GameArchive
import site.alrevo.stubs.Servers
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** A controller, keyboard, mouse, the gyro and the light bar: through a run on the stand-in engine, then their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi", shadows = [ShadowControllerPorts::class, ShadowPointerCapture::class])
class InputTest {
    /** A controller plugged in, with a flat region of 0.1 on its sticks. */
    private fun plugInPad(): InputDevice {
        // Device id 7, which key() and stick() also put on their events, so those events appear to
        // come from this pad.
        val builder = InputDevice.Builder().setId(7).setName("Test pad").setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        for (axis in listOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ))
            // The arguments after the range are flat 0.1, fuzz 0 and resolution 0, for each stick
            // axis.
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
        return builder.build().also { shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)).addInputDevice(it) }
    }

    /**
     * Down and up share one time, and the device id is 7; the source defaults to the gamepad.
     */
    private fun key(code: Int, down: Boolean, source: Int = InputDevice.SOURCE_GAMEPAD, at: Long = SystemClock.uptimeMillis()) =
        KeyEvent(at, at, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, 0, 7, 0, 0, source)

    /**
     * A single-pointer ACTION_MOVE from device 7 with the given axes set and every other axis at
     * 0.
     */
    private fun stick(vararg axes: Pair<Int, Float>): MotionEvent {
        val coords = MotionEvent.PointerCoords().apply { for ((axis, v) in axes) setAxisValue(axis, v) }
        val pointer = MotionEvent.PointerProperties().apply { id = 0 }
        val t = SystemClock.uptimeMillis()
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, arrayOf(pointer), arrayOf(coords), 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }

    @Test
    fun aControllerShowsOnHomeAndItsButtonsAndSticksReachTheGame() {
        Servers.start(); Welcome.shown = true
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
        plugInPad()
        Device().use {
            // The pad's name appears on Home.
            assertTrue("Test pad" in it.texts())
            it.play()
            // With a controller connected, the touch controls keep only Settings and Mods.
            assertTrue(it.activity.touchControls!!.controllerOnly)
            // Events go through ViewRootImpl, as real input does, rather than straight to a view.
            val window = it.activity.window.decorView.viewRootImpl
            for (event in listOf<InputEvent>(key(KeyEvent.KEYCODE_BUTTON_A, true),
                    stick(MotionEvent.AXIS_X to 0.5f, MotionEvent.AXIS_RZ to -1f, MotionEvent.AXIS_GAS to 0.8f, MotionEvent.AXIS_HAT_X to 1f)))
                window.dispatchInputEvent(event)
            it.settle(100)
            // A and the hat's right, the left stick right, the right stick up, the right trigger.
            assertEquals("8256 0.50 0.00 0.00 1.00 0.00 0.80", Engine.getEnv("PG_STANDIN_PAD"))
        }
    }

    @Test
    fun aMouseIsCapturedInARunAndItsMovesButtonAndWheelReachTheGame() {
        Servers.start(); Welcome.shown = true
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java))
            .addInputDevice(InputDevice.Builder().setId(8).setName("Test mouse").setSources(InputDevice.SOURCE_MOUSE).build())
        Device().use {
            it.play()
            val game = it.view(SurfaceView::class.java)!!
            // During a run with a mouse connected, the game surface holds pointer capture.
            assertTrue(game.hasPointerCapture())
            fun captured(action: Int, x: Float, y: Float, buttons: Int, wheel: Float = 0f): MotionEvent {
                val coords = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; setAxisValue(MotionEvent.AXIS_VSCROLL, wheel) }
                val t = SystemClock.uptimeMillis()
                // SOURCE_MOUSE_RELATIVE is the source of captured mouse events, whose x and y are
                // movement deltas.
                return MotionEvent.obtain(t, t, action, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords), 0, buttons, 1f, 1f, 8, 0, InputDevice.SOURCE_MOUSE_RELATIVE, 0)
            }
            val window = it.activity.window.decorView.viewRootImpl
            // A move of (12, -5), a primary press, then one wheel step with the button still held.
            listOf(captured(MotionEvent.ACTION_MOVE, 12f, -5f, 0), captured(MotionEvent.ACTION_BUTTON_PRESS, 0f, 0f, MotionEvent.BUTTON_PRIMARY),
                captured(MotionEvent.ACTION_SCROLL, 0f, 0f, MotionEvent.BUTTON_PRIMARY, 1f)).forEach(window::dispatchInputEvent)
            it.settle(100)
            assertEquals("12 -5 1 1", Engine.getEnv("PG_STANDIN_MOUSE"))
            // Settings over the game let the mouse go.
            it.press(KeyEvent.KEYCODE_BACK)
            assertFalse(game.hasPointerCapture())
        }
    }

    @Test
    fun gyroAimTurnsTheCameraInARun() {
        Servers.start(); Welcome.shown = true
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
        // Set before the Device is made, so the run reads this value from its start.
        GameSettings.gyroAim = 2
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // Both sensors are added to the shadow manager so the run can register listeners for them.
        val (gyroscope, gravity) = listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY).map { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        fun send(sensor: Sensor, at: Long, vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(at).build())
        Device().use {
            it.play()
            // Flat on a table, turned about the screen's axis: the camera turns as the right stick, full left.
            send(gravity, 0, 0f, 0f, 9.81f)
            // Two readings 10 ms apart: the first only sets the time, and the second gives a turn
            // of 2 about z.
            send(gyroscope, 1_000_000_000, 0f, 0f, 2f)
            send(gyroscope, 1_010_000_000, 0f, 0f, 2f)
            // One 16 ms frame on the main looper lets the run send its pad state to the engine.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Index 3 is the right stick's x, after the buttons and the left stick's x and y;
            // -1.00 is full left.
            assertEquals("-1.00", Engine.getEnv("PG_STANDIN_PAD").split(" ")[3])
        }
    }

    @Test
    fun gamepadDropsTheFlatRegionTakesTheStrongerTriggerAndSplitsTheHat() {
        // Gamepad state is shared, so clear starts this test from empty.
        val pad = plugInPad(); Gamepad.clear()
        // X 0.05 is inside the 0.1 flat region and reads 0, and Y 0.5 comes back negated; of the
        // two left-trigger axes, BRAKE's 0.6 beats LTRIGGER's 0.3; the hat's -0.6 and 0.4 become
        // buttons.
        val event = stick(MotionEvent.AXIS_X to 0.05f, MotionEvent.AXIS_Y to 0.5f,
            MotionEvent.AXIS_LTRIGGER to 0.3f, MotionEvent.AXIS_BRAKE to 0.6f, MotionEvent.AXIS_HAT_X to -0.6f, MotionEvent.AXIS_HAT_Y to 0.4f)
        // The event needs the pad as its device, so the pad's flat regions apply.
        Shadow.extract<ShadowInputEvent>(event).setDevice(pad)
        assertTrue(Gamepad.motion(event))
        // The right stick's Y at rest is negated too: -0.
        assertEquals(PadState(32768, 0f, -0.5f, 0f, -0f, 0.6f, 0f), Gamepad.state())
        // A digital L2 is a full trigger, not a button; a release clears only its own bit.
        listOf(key(KeyEvent.KEYCODE_BUTTON_L2, true), key(KeyEvent.KEYCODE_BUTTON_Y, true), key(KeyEvent.KEYCODE_BUTTON_L2, false)).forEach(Gamepad::key)
        assertEquals(PadState(32768 or 16, 0f, -0.5f, 0f, -0f, 0.6f, 0f), Gamepad.state())
        // L2 held sets the left trigger to 1.
        Gamepad.key(key(KeyEvent.KEYCODE_BUTTON_L2, true))
        assertEquals(1f, Gamepad.state().leftTrigger)
        // A key from a keyboard source isn't taken as a pad button.
        assertFalse(Gamepad.key(key(KeyEvent.KEYCODE_BUTTON_B, true, InputDevice.SOURCE_KEYBOARD)))
    }

    @Test
    fun keyboardKeysMapToTheGamesKeys() {
        // Each Android key maps to one game key number; CAMERA has none and maps to null.
        assertEquals(listOf(65, 48, 0x70, 0x63, 0x0D, 0xA0, null), listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_F1,
            KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_CAMERA).map(KeyboardMouse::virtualKey))
    }

    @Test
    fun aKeyIsLetGo60MsAfterItsReleaseAndAPressBeforeThenKeepsItHeld() {
        // The engine is loaded so Engine.getEnv can read the keys it received.
        Engine.load()
        val looper = shadowOf(Looper.getMainLooper())
        fun shift(down: Boolean) = KeyboardMouse.key(key(KeyEvent.KEYCODE_SHIFT_LEFT, down, InputDevice.SOURCE_KEYBOARD))
        shift(true)
        // Left Shift holds Shift too.
        assertEquals("16 160", Engine.getEnv("PG_STANDIN_KEYS"))
        // The release is followed by a new press within 30 ms, so the pending let-go is dropped
        // and the key stays held.
        shift(false)
        looper.idleFor(Duration.ofMillis(30))
        shift(true)
        // send hands the held keys to the engine; 59 ms after the last release, Shift still counts
        // as held.
        KeyboardMouse.send(true, false)
        shift(false)
        looper.idleFor(Duration.ofMillis(59))
        KeyboardMouse.send(true, false)
        assertEquals("16 160", Engine.getEnv("PG_STANDIN_KEYS"))
        // At 60 ms the let-go fires, and no key is left.
        looper.idleFor(Duration.ofMillis(1))
        KeyboardMouse.send(true, false)
        assertEquals("", Engine.getEnv("PG_STANDIN_KEYS"))
    }

    @Test
    fun gyroRateTurnsAboutGravityClampsItsStepAndDampsSlowTurns() {
        // A Gyro on its own, fed sensor events directly.
        val gyro = Gyro(RuntimeEnvironment.getApplication())
        fun event(type: Int, at: Long, vararg values: Float) =
            gyro.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(at).build())
        // Flat on a table: up is the screen's axis. The first turn only sets the time.
        event(Sensor.TYPE_GRAVITY, 0, 0f, 0f, 9.81f)
        event(Sensor.TYPE_GYROSCOPE, 1_000_000_000, 0f, 0f, 2f)
        // 200 ms later counts as 50 ms.
        event(Sensor.TYPE_GYROSCOPE, 1_200_000_000, 0f, 0f, 2f)
        // With up along the screen's axis, the whole turn goes into the first part and the second
        // part is 0.
        assertEquals(-1.0 to 0.0, gyro.rate(true, 0.1))
        event(Sensor.TYPE_GYROSCOPE, 1_210_000_000, 0f, 0f, 2f)
        // rate with false returns zero for both parts.
        assertEquals(0.0 to 0.0, gyro.rate(false, 0.1))
        // A slow turn (0.013 a second) is half smoothed away, then tightened.
        event(Sensor.TYPE_GYROSCOPE, 1_220_000_000, 0f, 0f, -1.3f)
        // With scale 1, the slow turn comes back as 0.001625 in the first part.
        assertEquals(0.001625, gyro.rate(true, 1.0).first, 1e-9)
        // These readings give no steering angle.
        assertNull(gyro.steeringAngle())
    }

    @Test
    fun theLightBarIsGreyOutOfPlayWhiteForAnUnknownCharacterAndOffWhenTurnedOff() {
        // colors records each light color the port shadow is asked to show; it is cleared so the
        // checks see only this test's colors.
        val pad = plugInPad(); Engine.load(); ShadowControllerPorts.colors.clear()
        val looper = shadowOf(Looper.getMainLooper())
        fun shows(color: Int) {
            // Polls up to 100 times, each with 20 ms of looper time and 5 ms of real sleep,
            // because the feedback runs on its own thread.
            repeat(100) { if (ShadowControllerPorts.colors.lastOrNull() == color) return; looper.idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
            fail("the light shows ${ShadowControllerPorts.colors.lastOrNull()}")
        }
        val feedback = ControllerFeedback(RuntimeEnvironment.getApplication())
        // The stand-in engine loads, then plays.
        Engine.start("", "", "", "", 0, "en")
        // Before any log is drained the engine is still loading, so the light must show dark grey
        // (64, 64, 64).
        feedback.update(pad, true, true, false)
        shows(Color.rgb(64, 64, 64))
        // Two drains take the engine into play, and the light turns light grey (204, 204, 204).
        repeat(2) { Engine.drainLog() }
        shows(Color.rgb(204, 204, 204))
        // Turning the light setting off shows black.
        GameSettings.controllerLight = false
        shows(Color.BLACK)
        // Stopped and started again before the feedback thread gets to the stop: the light goes on.
        val gate = CountDownLatch(1)
        (ControllerFeedback::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(feedback) as Handler).post { gate.await() }
        feedback.update(null, false, false, false)
        feedback.update(pad, true, true, false)
        // The latch opens only after both updates are queued, so the thread handles the stop and
        // restart in a row and must end with the light on.
        gate.countDown()
        GameSettings.controllerLight = true
        shows(Color.rgb(204, 204, 204))
        // A final update with no pad ends the feedback before the test finishes.
        feedback.update(null, false, false, false)
    }
}
