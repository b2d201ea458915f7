package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

/** Draws the touch controls over the game view and turns touches into game input. */
class TouchControls(
    context: Context
) : View(context) {

    companion object {
        /** Maps a stick deflection to camera speed: deflections up to 0.08 are ignored, beyond
         *  that the output climbs along a curve from 0.24 to full speed. */
        fun cameraStick(x: Float, y: Float, speed: Float): Pair<Float, Float> {
            // Length of the deflection. Direction is kept apart from it by dividing x and y by
            // this value below.
            val magnitude = hypot(x, y)
            // Dead zone: any deflection up to 0.08 gives no motion. It also keeps the division
            // below from dividing by zero.
            if (magnitude <= 0.08f) {
                return 0f to 0f
            }
            // The live range 0.08..1 is rescaled to 0..1, multiplied by speed (never less than
            // 0.3), capped at 1, curved by the 1.4 power, then mapped into 0.24..1. Example:
            // magnitude 0.54 at speed 1 gives 0.5, then 0.5^1.4 ≈ 0.379, then 0.379 × 0.76 + 0.24
            // ≈ 0.53. Just past the dead zone the output jumps straight to 0.24.
            val scaled = min(1f, (magnitude - 0.08f) / 0.92f * max(0.3f, speed)).pow(1.4f) * 0.76f + 0.24f
            // Both axes are scaled by the same factor, so the stick's direction is unchanged and
            // the result's length equals scaled.
            return (x / magnitude * scaled) to (y / magnitude * scaled)
        }

        /** Maps a drag velocity to a look axis: velocities up to 4 are ignored, beyond that the
         *  output climbs from 0.24 and saturates at 320. */
        fun lookAxis(velocity: Float): Float {
            val speed = abs(velocity)
            // Velocities within ±4 count as no movement, so the sign taken below is never zero.
            if (speed <= 4f) {
                return 0f
            }
            // Example: velocity -80 gives 80 / 320 = 0.25, then 0.25^0.75 ≈ 0.354, then 0.354 ×
            // 0.76 + 0.24 ≈ 0.51, returned as -0.51. Speeds of 320 and above give ±1.
            return (min(1f, speed / 320f).pow(0.75f) * 0.76f + 0.24f) * sign(velocity)
        }
    }

    private var aimToggled = false
    private var bothTriggersHeld = false
    private var bothTriggersWasPressed = false
    private var characterSwitchEnabled = false
    private var controllerOnly = false
    private var detachTrailerWasPressed = false
    private var dockShowsLetters = false
    private var driveAimLatched = false
    private var duckLatched = false
    private var editing = false
    private var engineHUDHidden = false
    /**
     * These timestamps start as null rather than 0.0, so "not set" can be told apart from a
     * recorded time.
     */
    private var exitHoldStart: Double? = null
    private var fireStartedAt: Double? = null
    private var frontendScreen = false
    private var frontendSince: Double? = null
    private var fullMapRequestedAt: Double? = null
    private var gamePaused = false
    private var gamePhoneOut = false
    private var highlighted: ControlButton? = null
    private var hudHidden = false
    private var lastDockInput = 0.0
    private var lastFireTime = 0.0
    private var lastHeld = 0
    private var latchedSprinting = false
    private var menuPolled = false
    private var modsActive = false
    private var mouseButtons = 0
    private var nextSongWasPressed = false
    private var padScheme = false
    private var pedalClock = 0.0
    private var phoneDock = false
    private var phoneKeysCrowded = false
    private var phoneOpensDock = false
    private var phoneRequestedAt: Double? = null
    private var planeThrottle = 0f
    private var promptActive = false
    private var promptInputsLate = false
    private var promptInputsLogged: String? = null
    private var promptSince: Double? = null
    private var radioDirection: Pair<Float, Float>? = null
    private var rightStickWasAsked = false
    private var shiftHeld = false
    private var sprintClock = 0.0
    private var sprintLatched = false
    private var sprintSince: Double? = null
    private var vehicleWeaponWasPressed = false

    /**
     * Callbacks default to no-ops, so invoking one before the host assigns it does nothing.
     */
    var openSettings: () -> Unit = {}
    var openMods: () -> Unit = {}
    var hintsChanged: (String) -> Unit = {}

    /**
     * The input context starts as on foot.
     */
    private var context2 = ControlContext.ON_FOOT

    /**
     * Pixels per density-independent pixel, read once when the view is built.
     */
    private val density = resources.displayMetrics.density

    private val roles = HashMap<Int, Role>()

    private val moveStick = FloatingStick()

    private val rightStick = FloatingStick()

    private val lookStick = FloatingStick()

    private val dragOrigins = HashMap<Int, Pair<PointF, PointF>>()

    var pendingCameraTravel = PointF()

    private var fractionalMousePixels = PointF()

    private var lastCameraMode = GameSettings.CameraTouchMode.STICK

    private var lastSwipeState = ""

    private val pulses = mutableListOf<Pair<Int, Double>>()

    private val pressedAt = HashMap<Int, Double>()

    private val minimumPress: Double

    private var hints: ControlHints

    private val fire: ControlButton
    private val aim: ControlButton
    private val leftFire: ControlButton
    private val jump: ControlButton
    private val sprint: ControlButton
    private val enter: ControlButton
    private val weapons: ControlButton
    private val reload: ControlButton
    private val cover: ControlButton
    private val crouch: ControlButton
    private val switcher: ControlButton
    private val special: ControlButton
    private val interact: ControlButton
    private val detonate: ControlButton
    private val zoomIn: ControlButton
    private val zoomOut: ControlButton
    private val weaponPrev: ControlButton
    private val weaponNext: ControlButton
    private val flashlight: ControlButton
    private val talk: ControlButton
    private val gas: ControlButton
    private val brake: ControlButton
    private val handbrake: ControlButton
    private val bikeJump: ControlButton
    private val steerLeft: ControlButton
    private val steerRight: ControlButton
    private val driveBy: ControlButton
    private val driveAim: ControlButton
    private val duck: ControlButton
    private val horn: ControlButton
    private val lookBack: ControlButton
    private val vehicleWeapon: ControlButton
    private val towHook: ControlButton
    private val leanBack: ControlButton
    private val leanForward: ControlButton
    private val roof: ControlButton
    private val detachTrailer: ControlButton
    private val nextSong: ControlButton
    private val towArmUp: ControlButton
    private val towArmDown: ControlButton
    private val dive: ControlButton
    private val surface: ControlButton
    private val airFire: ControlButton
    private val gear: ControlButton
    private val throttleUp: ControlButton
    private val throttleDown: ControlButton
    private val yawLeft: ControlButton
    private val yawRight: ControlButton
    private val camera: ControlButton
    private val phone: ControlButton
    private val pause: ControlButton
    private val settings: ControlButton
    private val hideHud: ControlButton
    private val mods: ControlButton
    private val lights: ControlButton
    private val radio: ControlButton
    private val up: ControlButton
    private val down: ControlButton
    private val left: ControlButton
    private val right: ControlButton
    private val accept: ControlButton
    private val back: ControlButton
    private val phoneOption: ControlButton
    private val phoneKeysHandle: ControlButton
    private val taxiHurry: ControlButton
    private val taxiStop: ControlButton
    private val promptOption: ControlButton
    private val bothTriggers: ControlButton
    private val tabLeft: ControlButton
    private val tabRight: ControlButton

    private val missionButtons: List<MissionButton>
    private var polledMission: Set<Int>

    private var menuPolledAt = 0.0
    private var lastMissionLog = ""

    private val latchedTriggers: MutableSet<Int>
    private val triggerWasPressed: MutableSet<Int>
    private val missionAskedAt: HashMap<Int, Double>

    private val missionButtonHold: Double
    private var recentMission = emptySet<Int>()

    private val baseButtons: List<ControlButton>
    private var allButtons: List<ControlButton>
    private var modButtons: List<Pair<ControlButton, ModButton>>
    private val modButtonsChanged: () -> Unit
    private var visible: List<ControlButton>

    private val promptButtons: Map<String, List<String>>
    private var helpTokens: Set<String>
    private var lastPromptLog: String
    private var promptButtonsDown: List<String>

    private val mapTaps: HashMap<Int, Pair<Double, PointF>>
    private val lastPos: HashMap<Int, PointF>
    private val painter: ControlPainter
}
