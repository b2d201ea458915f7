package site.alrevo.app

import android.content.Context
import android.graphics.Color
import android.hardware.lights.Light
import android.hardware.lights.LightState
import android.hardware.lights.LightsManager
import android.hardware.lights.LightsRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice

/**
 * Drives controller (or phone) rumble and the controller light bar from game state,
 * on its own handler thread.
 */
class ControllerFeedback(private val context: Context) {

    private val thread = HandlerThread("controller-feedback").apply { start() }
    private val handler = Handler(thread.looper)

    @Volatile private var device: InputDevice? = null
    @Volatile private var active = false
    @Volatile private var engineStarted = false
    @Volatile private var phone = false      // phone haptics when no controller is connected
    private var ticking = false

    private var lastHeavy = -1f
    private var lastLight = -1f

    private fun motors(pad: InputDevice?, heavy: Float, light: Float, phoneMotor: Boolean = false) {
        // Skip when the levels are unchanged and silent; a held level is sent again each tick, as
        // one pulse outlasts the tick.
        if (heavy == lastHeavy && light == lastLight && maxOf(heavy, light) < 0.02f) return
        // Both levels start at -1, so the first call always sends. stopMotors resets them.
        lastHeavy = heavy; lastLight = light
        val vibrator = vibrator(if (phoneMotor) null else pad) ?: return
        val magnitude = maxOf(heavy, light)
        if (magnitude < 0.02f) {   // near zero → silence
            vibrator.cancel(); return
        }
        // createOneShot accepts only 1..255 or DEFAULT_AMPLITUDE. A magnitude of 0.5 gives 127.
        val amplitude = if (vibrator.hasAmplitudeControl()) (magnitude * 255).toInt().coerceIn(1, 255)
                        else VibrationEffect.DEFAULT_AMPLITUDE
        val duration = 60L   // longer than the tick period
        vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
    }

    // 50 Hz tick while feedback is running.
    private val tick = object : Runnable {
        override fun run() {
            // A stop clears ticking, so the loop ends on its next run instead of reposting.
            if (!ticking) return
            step()
            handler.postDelayed(this, 20)
        }
    }

    // Haptic channels come from the native core (Input.readRumble). With no controller
    // the phone's single vibrator plays the same channels, scaled down; motors()
    // collapses them to the stronger one.
    private fun step() {
        val buf = FloatArray(2)
        val pad = device
        // When inactive, before the engine starts, or with no output, both motors are driven to
        // zero, which cancels vibration.
        if (!active || !engineStarted || (pad == null && !phone)) {
            motors(null, 0f, 0f); return
        }
        Input.readRumble(buf)
        if (pad == null) {
            // Phone vibration plays at 70% of the rumble channels.
            motors(null, buf[0] * 0.7f, buf[1] * 0.7f, phoneMotor = true); return
        }
        val rumble = GameSettings.controllerRumble
        motors(pad, if (rumble) buf[0] else 0f,
                    if (rumble) buf[1] else 0f)

        // Only the controller path updates the light bar.
        updateLight(pad)
    }

    // Controller light bar: the character's colour, or red/blue flashing while wanted;
    // dim grey outside gameplay, off when disabled in settings.
    private var lightSession: LightsManager.LightsSession? = null
    private var lightDevice: Int? = null   // id of the device the open session targets
    private var lightColor = 0
    private var lightSentAt = 0L
    private val hints = IntArray(2)        // reused: [wanted level, player model hash]

    // Player model hashes of the three characters.
    private val michael = joaat("player_zero")
    /**
     * These hashes are matched against hints[1]. joaat lowercases, so the case of the names does
     * not matter.
     */
    private val franklin = joaat("player_one")
    private val trevor = joaat("player_two")

    private fun closeLight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) lightSession?.close()
        lightSession = null; lightDevice = null
    }

    private fun updateLight(pad: InputDevice) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val manager = pad.lightsManager
        val led = manager.lights.firstOrNull { it.type == Light.LIGHT_TYPE_INPUT && it.hasRgbControl() } ?: return
        // A session targets one device. Switching controllers closes the old session before
        // opening one for the new device.
        if (lightDevice != pad.id) { closeLight(); lightDevice = pad.id; lightSession = manager.openSession() }

        val now = SystemClock.uptimeMillis()
        val inGame = (Input.gameStatus() and 0x1F) == 0 && !Input.pauseMenuActive()
        val color = when {
            !GameSettings.controllerLight -> Color.BLACK
            !inGame -> Color.rgb(64, 64, 64)
            else -> {
                Input.readFeedbackHints(hints)
                val wanted = hints[0]; val ped = hints[1]
                if (wanted > 0) {
                    // Wanted 1 gives a 500 ms red/blue cycle, and wanted 5 gives 200 ms. Red fills
                    // the first half of each period.
                    val period = (1000 / (0.75 * wanted + 1.25)).toLong()   // faster with wanted
                    if (now % period < period / 2) Color.rgb(255, 13, 13) else Color.rgb(13, 51, 255)
                } else when (ped) {
                    michael -> Color.rgb(64, 140, 255)
                    franklin -> Color.rgb(51, 230, 89)
                    trevor -> Color.rgb(255, 115, 26)
                    else -> Color.rgb(204, 204, 204)
                }
            }
        }
        // An unchanged colour is re-sent at most once per second.
        if (color == lightColor && now - lightSentAt < 1000) return   // idle re-assert
        lightColor = color; lightSentAt = now
        lightSession?.requestLights(LightsRequest.Builder().addLight(led, LightState.Builder().setColor(color).build()).build())
    }

    private fun vibrator(pad: InputDevice?): Vibrator? {
        val vib = if (pad != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pad.vibratorManager.defaultVibrator
                  else if (pad != null) pad.vibrator
                  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(VibratorManager::class.java)?.defaultVibrator
                  else context.getSystemService(Vibrator::class.java)
        return vib?.takeIf { it.hasVibrator() }
    }

    /**
     * Updates the feedback state and starts or stops the feedback tick.
     */
    fun update(device: InputDevice?, engineStarted: Boolean, active: Boolean, phone: Boolean) {
        this.device = device
        this.engineStarted = engineStarted
        this.active = active
        this.phone = phone && device == null   // phone haptics only as the no-controller fallback
        // Feedback hints are only needed for the controller light.
        Input.setFeedbackHintsWanted(
            engineStarted && active && device != null && GameSettings.controllerLight)
        // Ticking needs an output (a controller or the phone fallback) and a started engine.
        // Whether feedback is active is checked on each tick in step.
        val run = (device != null || this.phone) && engineStarted
        if (run != ticking) {
            ticking = run
            // Shutdown runs on the handler thread, after any tick already running. It removes a
            // pending tick before silencing the motors and closing the light session; a start
            // posts its own block, so a stop still queued doesn't remove it.
            if (run) handler.post { tick.run() } else handler.post {
                handler.removeCallbacks(tick); stopMotors(); closeLight()
            }
        }
    }

    private fun stopMotors() {
        lastHeavy = -1f; lastLight = -1f
        // Both the controller and the phone vibrators are cancelled, since either may have been
        // playing.
        vibrator(device)?.cancel(); vibrator(null)?.cancel()
    }

    companion object {
        /** Jenkins one-at-a-time hash of the lowercased text. */
        fun joaat(text: String): Int {
            var hash = 0
            for (ch in text.lowercase()) {
                // Int arithmetic wraps at 32 bits and ushr shifts in zeros, matching the unsigned
                // form of the hash.
                hash += ch.code
                hash += hash shl 10
                hash = hash xor (hash ushr 6)
            }
            hash += hash shl 3
            hash = hash xor (hash ushr 11)
            hash += hash shl 15
            return hash
        }
    }
}
