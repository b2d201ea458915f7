/*
 * Draws on-screen buttons and floating sticks over the game and turns multi-touch input into a
 * per-frame gamepad state, plus mouse, Shift and mod-key events. beginTouch gives each pointer a
 * Role (button, stick, look area or selection wheel), moveTouch updates it and endTouch releases
 * it. padState, called once per frame, reads those roles and the buttons' pressed flags to build
 * stick axes, triggers and a button bit mask. Game status, hints, polled mission inputs and the
 * vehicle context arrive through updateGameState, updateHints, updateMissionInputs and
 * updateContext, which set shared flags such as promptActive, phoneDock and polledMission. When
 * those flags change, updateVisibility recomputes the visible list, alphas, icons and layout that
 * hit tests and padState then work from, and most status lines go out through hintsChanged only
 * when their text changes.
 */
package site.alrevo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

/** Draws the touch controls over the game view and turns touches into game input. */
class TouchControls @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Stateless response curves; padState feeds the look vector through cameraStick whenever the
     * swipe camera is off.
     */
    companion object {
        /** Maps a stick deflection to camera speed: deflections up to 0.08 are ignored, beyond
         *  that the output climbs along a curve from 0.24 to full speed. */
        fun cameraStick(x: Float, y: Float, speed: Float): Pair<Float, Float> {
            // Direction is kept and only the length is reshaped: the part past the 0.08 dead zone
            // is rescaled to 0..1, multiplied by speed (never less than 0.3), capped at 1, raised
            // to 1.4 and mapped onto 0.24..1.
            val magnitude = hypot(x, y)
            // Inside the dead zone both axes are exactly zero, so a resting finger never drifts
            // the camera.
            if (magnitude <= 0.08f) {
                return 0f to 0f
            }
            // Example with speed 1: magnitude 0.54 gives (0.46 / 0.92) = 0.5, 0.5^1.4 ≈ 0.379,
            // times 0.76 ≈ 0.288, plus 0.24 ≈ 0.528. With speed 2 the cap is reached at magnitude
            // 0.54, so any larger deflection gives 1.
            val scaled = min(1f, (magnitude - 0.08f) / 0.92f * max(0.3f, speed)).pow(1.4f) * 0.76f + 0.24f
            // Dividing by magnitude gives a unit direction, so the output length equals scaled;
            // magnitude is above 0.08 here, so the division is never by zero.
            return (x / magnitude * scaled) to (y / magnitude * scaled)
        }

        /** Maps a drag velocity to a look axis: velocities up to 4 are ignored, beyond that the
         *  output climbs from 0.24 and saturates at 320. */
        fun lookAxis(velocity: Float): Float {
            val speed = abs(velocity)
            // Small drags fall in the dead zone and give exactly zero.
            if (speed <= 4f) {
                return 0f
            }
            // Example: velocity -80 gives 80 / 320 = 0.25, 0.25^0.75 ≈ 0.354, times 0.76 ≈ 0.269,
            // plus 0.24 ≈ 0.509, then signed to -0.509. Any speed of 320 or more gives ±1.
            return (min(1f, speed / 320f).pow(0.75f) * 0.76f + 0.24f) * sign(velocity)
        }
    }

    /**
     * Aim toggle: it swaps the on-foot layout to the aiming set, holds the left trigger in
     * padState, and is dropped by sprinting, by a second aim press or by reset.
     */
    private var aimToggled = false
    /**
     * bothTriggersHeld is the toggled LT+RT state; bothTriggersWasPressed holds last frame's
     * press, so padState flips the toggle only on a rising edge and a long hold toggles once.
     */
    private var bothTriggersHeld = false
    private var bothTriggersWasPressed = false
    /**
     * These public flags recompute visibility only when the value really changes, so repeated
     * assignment from a per-frame caller does no extra work.
     */
    var characterSwitchEnabled = false
        set(value) {
            if (value != field) {
                field = value
                updateVisibility()
            }
        }
    /**
     * Switching controller-only mode first releases every touch through reset, so no button stays
     * pressed while it disappears from the screen.
     */
    var controllerOnly = false
        set(value) {
            if (value != field) {
                field = value
                reset(false)
                updateVisibility()
            }
        }
    /**
     * Previous-frame press flags for buttons that act once per press; padState compares them with
     * the current press to send a pulse or a call only on the press edge.
     */
    private var detachTrailerWasPressed = false
    /**
     * Whether accept, back and phone option currently show letter icons, so updateVisibility swaps
     * their icons only when this flips.
     */
    private var dockShowsLetters = false
    /**
     * Tap-to-toggle latch for vehicle aim, mirrored onto the button's active look;
     * noteVehicleLatch reports only real changes. updateVisibility clears it when the toggle
     * setting is off or driveAim is not shown.
     */
    private var driveAimLatched = false
        set(v) {
            val was = field
            field = v
            driveAim.active = v
            if (v != was) noteVehicleLatch()
        }

    /**
     * Same latch pattern as driveAimLatched, for duck; padState holds the duck bit while it is
     * set, except on a bicycle.
     */
    private var duckLatched = false
        set(v) {
            val was = field
            field = v
            duck.active = v
            if (v != was) noteVehicleLatch()
        }
    /**
     * While editing, onTouchEvent ignores touches, every placeable context button is listed, and
     * buttons hidden by the player stay on screen at 0.3 alpha.
     */
    var editing = false
    private var engineHUDHidden = false
    /**
     * Uptime when enter was pressed in an aircraft; padState turns the elapsed time into the enter
     * button's progress and sends the exit bit from 0.4 s on.
     */
    private var exitHoldStart: Double? = null
    /**
     * Uptime when fire or driveBy went down; padState delays the fire trigger or the drive-by fire
     * bit relative to it.
     */
    private var fireStartedAt: Double? = null
    private var frontendScreen = false
    /**
     * First uptime a frontend screen was detected; a screen only counts after 0.6 s of continuous
     * detection, so brief reads don't switch the layout.
     */
    private var frontendSince: Double? = null
    /**
     * Set by openFullMap and cleared by advanceFullMap; while it is set, further minimap taps do
     * nothing.
     */
    private var fullMapRequestedAt: Double? = null
    private var gamePaused = false
    private var gamePhoneOut = false
    internal var highlighted: ControlButton? = null
    /**
     * Setting hudHidden also syncs the toggle button and recomputes the layout, which may in turn
     * hide or show the engine's HUD.
     */
    private var hudHidden = false
        set(v) {
            if (v != field) {
                field = v
                hideHud.active = v
                updateVisibility()
            }
        }
    /**
     * Last uptime the phone or a dock key was pressed; padState closes a dock that has no pending
     * phone request 20 s after it.
     */
    private var lastDockInput = 0.0
    private var lastFireTime = 0.0
    /**
     * Button mask built last frame before the minimum-press stretch; comparing against it finds
     * rising edges.
     */
    private var lastHeld = 0
    /**
     * True in a frame where a latched sprint drove sprinting; sendKeyboardMouseEquivalents holds
     * Shift from it in the same frame.
     */
    private var latchedSprinting = false
    /**
     * True while inputs 187 and 188 were polled together within the last 0.8 s; feeds scriptMenu.
     */
    private var menuPolled = false
    var modsActive = false
        set(value) {
            if (value != field) {
                field = value
                updateVisibility()
            }
        }
    private var mouseButtons = 0
    private var nextSongWasPressed = false
    var padScheme = false
        set(value) {
            if (value != field) {
                field = value
                updateVisibility()
            }
        }
    /**
     * Accumulated pedalling time; it is reset when gas is released, so a new press starts in the
     * on half of the cycle.
     */
    private var pedalClock = 0.0
    /**
     * Whether the phone's navigation keys are laid out. It opens on a phone press and closes when
     * the game phone goes away, when a requested phone never appears, after 20 s idle, or on
     * entering the menu.
     */
    private var phoneDock = false
    private var phoneKeysCrowded = false
    /**
     * Set when a phone press opened the dock over an already-out game phone, so that same held
     * press doesn't also send the phone-close bit; cleared once phone is released.
     */
    private var phoneOpensDock = false
    /**
     * Uptime when the dock was opened without a game phone out; if the phone isn't out 2.5 s
     * later, padState closes the dock.
     */
    private var phoneRequestedAt: Double? = null
    /**
     * Throttle from vertical drags on the plane stick, in -1..1; positive values feed the right
     * trigger and negative ones the left.
     */
    private var planeThrottle = 0f
    private var promptActive = false
    /**
     * Prompt scan state: promptInputsLogged holds the last reported list of read inputs and
     * promptInputsLate stops the scan after its second run; both reset when a prompt starts or
     * ends.
     */
    private var promptInputsLate = false
    private var promptInputsLogged: String? = null
    private var promptSince: Double? = null
    /**
     * Radio wheel direction for this frame; padState sends it and clears it every frame, so it
     * lasts only while the wheel is held.
     */
    private var radioDirection: Pair<Float, Float>? = null
    /**
     * Last reported value of helpAsksRightStick, so each change is logged once.
     */
    private var rightStickWasAsked = false
    /**
     * Whether Shift is currently reported down, so key events go out only on change and reset can
     * release it.
     */
    private var shiftHeld = false
    /**
     * Time into the sprint tap cycle; reset whenever auto-sprint stops so the next sprint starts
     * with a tap.
     */
    private var sprintClock = 0.0
    /**
     * Sprint button toggle; the setter mirrors it onto the button's active look. Lifting the move
     * stick finger or reset clears it.
     */
    private var sprintLatched = false
        set(v) {
            field = v
            sprint.active = v
        }
    /**
     * Uptime when the move stick first reached full deflection; auto-sprint starts 0.25 s later.
     */
    private var sprintSince: Double? = null
    private var vehicleWeaponWasPressed = false

    /**
     * Host callbacks. Settings and mods presses post them to the view's queue rather than calling
     * them inside touch handling; hintsChanged receives the status lines.
     */
    var openSettings: () -> Unit = {}
    var openMods: () -> Unit = {}
    var hintsChanged: (String) -> Unit = {}

    /**
     * Changed through updateContext, which calls reset before assigning; reset's stick handover
     * relies on this field still holding the old context at that point.
     */
    var controlContext = ControlContext.ON_FOOT

    /**
     * Pixels per dp; every touch slop, dead zone and minimum size below is given in dp and
     * multiplied by this.
     */
    private val density = resources.displayMetrics.density

    /**
     * Pointer id to what that finger is doing. A new finger takes the move/steer stick, the plane
     * stick or the look role only if no other finger holds it, because beginTouch checks has()
     * first.
     */
    private val roles = HashMap<Int, Role>()

    /**
     * Left stick shared by walking, steering, flying and menu navigation.
     */
    private val moveStick = FloatingStick()

    /**
     * Used only by the plane stick role; updateVisibility ends it whenever the plane stick is not
     * enabled.
     */
    private val rightStick = FloatingStick()

    /**
     * Look stick; beginTouch starts it only when the swipe camera is off, and padState reads its
     * value as a virtual right stick.
     */
    private val lookStick = FloatingStick()

    /**
     * For fire and aim touches: where the finger went down and where it is now. padState uses the
     * drag as a look vector when it reaches further than the look stick.
     */
    private val dragOrigins = HashMap<Int, Pair<PointF, PointF>>()

    /**
     * Swipe distance in dp gathered from move events and consumed by flushCameraTravel once per
     * frame.
     */
    var pendingCameraTravel = PointF()

    /**
     * Sub-pixel remainder in mouse swipe mode, carried into the next frame so slow swipes still
     * add up to whole pixels.
     */
    private var fractionalMousePixels = PointF()

    /**
     * Camera mode seen at the last flush; a change discards travel gathered under the old mode.
     */
    private var lastCameraMode = GameSettings.CameraTouchMode.STICK

    /**
     * Timed presses: button bits and the uptime at which they expire. padState ORs them into the
     * mask each frame until then.
     */
    private val pulses = mutableListOf<Pair<Int, Double>>()

    /**
     * Uptime of each bit's last rising edge, keyed by the bit's mask value.
     */
    private val pressedAt = HashMap<Int, Double>()

    /**
     * A scripted-mission button. input is its id in the polled and asked sets; pad bits go into
     * the mask while pressed; trigger 0 means none, 1 the left and 2 the right trigger; menuInput
     * and also are extra ids that count as the same button; helpOnly buttons show only when the
     * help asks for them.
     */
    private class MissionButton(
        val input: Int,
        val button: ControlButton,
        val pad: Int?,
        val trigger: Int,
        val menuInput: Int? = null,
        val helpOnly: Boolean = false,
        val also: List<Int>? = null,
    ) {
        // All ids the button answers to; for the Y entry this is [222, 204, 75].
        val inputs: List<Int>
            get() = listOf(input) + listOfNotNull(menuInput) + also.orEmpty()
    }

    /** What a touch can grab. */
    private sealed class Role {
        object Look : Role()
        object MoveStick : Role()
        object Steer : Role()
        object PlaneStick : Role()
        data class Btn(val button: ControlButton) : Role()
        data class FireLook(val button: ControlButton) : Role()
        /**
         * since is the press uptime: a release within 0.25 s counts as a tap, and only a hold past
         * that sends a wheel direction.
         */
        data class RadioWheel(val start: PointF, var current: PointF, val since: Double) : Role()
        data class CharacterWheel(val start: PointF, var current: PointF) : Role()
        data class WeaponWheel(val start: PointF, var current: PointF) : Role()
        /**
         * A further finger on the open weapon wheel's ring; its position relative to the view
         * centre picks the slot.
         */
        data class WheelPoint(var point: PointF) : Role()
    }

    /**
     * Seconds each button bit keeps being sent after its rising edge, even if released sooner, so
     * very short taps still register.
     */
    private val minimumPress = 0.07
    /**
     * New hints repaint at once; visibility changes are driven from updateHints.
     */
    internal var hints = ControlHints()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Each button comes from b(name, glyph, label). The name keys saved layout entries, player
     * hiding and prompt glow, so it must stay stable; fire, leftFire and driveBy share a glyph.
     */
    private val fire = b("fire", "fire", tr("Fire"))
    private val aim = b("aim", "aim", tr("Aim"))
    private val leftFire = b("leftFire", "fire", tr("Fire, left hand"))
    private val jump = b("jump", "jump", tr("Jump"))
    private val sprint = b("sprint", "sprint", tr("Sprint"))
    private val enter = b("enter", "enter_exit", tr("Enter vehicle"))
    private val weapons = b("weapons", "weapons", tr("Weapon wheel"))
    private val reload = b("reload", "reload", tr("Reload"))
    private val cover = b("cover", "cover", tr("Take cover"))
    private val crouch = b("crouch", "crouch", tr("Stealth"))
    private val switcher = b("switchCharacter", "switch_character", tr("Switch character"))
    private val special = b("special", "special_ability", tr("Special ability"))
    private val interact = b("interact", "interact", tr("Interact"))
    private val detonate = b("detonate", "detonate", tr("Detonate sticky bombs"))
    private val zoomIn = b("zoomIn", "zoom_in", tr("Zoom in"))
    private val zoomOut = b("zoomOut", "zoom_out", tr("Zoom out"))
    private val weaponPrev = b("weaponPrev", "weapon_prev", tr("Previous weapon in this slot"))
    private val weaponNext = b("weaponNext", "weapon_next", tr("Next weapon in this slot"))
    private val flashlight = b("flashlight", "flashlight", tr("Weapon flashlight"))
    private val talk = b("talk", "talk", tr("Talk to people"))
    private val gas = b("gas", "gas", tr("Gas"))
    private val brake = b("brake", "brake", tr("Brake and reverse"))
    private val handbrake = b("handbrake", "handbrake", tr("Handbrake"))
    private val bikeJump = b("bikeJump", "jump", tr("Jump"))
    private val steerLeft = b("steer_left", "steer_left", tr("Steer left"))
    private val steerRight = b("steer_right", "steer_right", tr("Steer right"))
    private val driveBy = b("driveBy", "fire", tr("Aim and shoot from vehicle"))
    private val driveAim = b("driveAim", "aim", tr("Aim from the vehicle"))
    private val duck = b("duck", "duck", tr("Duck"))
    private val horn = b("horn", "horn", tr("Horn"))
    private val lookBack = b("lookBack", "look_back", tr("Look behind"))
    private val vehicleWeapon = b("vehicleWeapon", "vehicle_weapon", tr("Next vehicle weapon"))
    private val towHook = b("towHook", "tow_hook", tr("Release tow hook"))
    private val leanBack = b("leanBack", "lean_back", tr("Lean back"))
    private val leanForward = b("leanForward", "lean_forward", tr("Lean forward"))
    private val roof = b("roof", "roof", tr("Raise or lower the roof"))
    private val detachTrailer = b("detachTrailer", "tow_hook", tr("Detach trailer"))
    private val nextSong = b("nextSong", "next_song", tr("Next song"))
    private val towArmUp = b("towArmUp", "tow_arm_up", tr("Raise tow arm"))
    private val towArmDown = b("towArmDown", "tow_arm_down", tr("Lower tow arm"))
    private val dive = b("dive", "dive", tr("Dive"))
    private val surface = b("surface", "surface", tr("Surface"))
    private val airFire = b("airFire", "special", tr("Fire aircraft weapon"))
    private val gear = b("gear", "landing_gear", tr("Landing gear"))
    private val throttleUp = b("throttleUp", "throttle_up", tr("Throttle up, climb"))
    private val throttleDown = b("throttleDown", "throttle_down", tr("Throttle down, descend"))
    private val yawLeft = b("yawLeft", "yaw_left", tr("Rudder left"))
    private val yawRight = b("yawRight", "yaw_right", tr("Rudder right"))
    private val camera = b("camera", "camera", tr("Change camera"))
    private val phone = b("phone", "phone", tr("Phone"))
    private val pause = b("pause", "pause", tr("Pause menu"))
    private val settings = b("settings", "settings", tr("Settings"))
    private val hideHud = b("hideHud", "hide_hud", tr("Hide HUD"))
    private val mods = b("mods", "mods", tr("Mods"))
    private val lights = b("lights", "lights", tr("Headlights"))
    private val radio = b("radio", "radio", tr("Radio"))
    private val up = b("up", "up", tr("Up"))
    private val down = b("down", "down", tr("Down"))
    private val left = b("left", "left", tr("Left"))
    private val right = b("right", "right", tr("Right"))
    private val accept = b("accept", "accept", tr("Select"))
    private val back = b("back", "back", tr("Back"))
    private val phoneOption = b("phone_option", "phone_option", tr("Phone options"))
    private val phoneKeysHandle = b("phone_keys", "phone_keys", tr("Phone keys"))
    private val taxiHurry = b("taxi_hurry", "taxi_hurry", tr("Hurry up"))
    private val taxiStop = b("taxi_stop", "taxi_stop", tr("Stop the taxi"))
    private val promptOption = b(
        "prompt_option",
        "prompt_option",
        tr("Skip mission or other option (X)")
    )
    private val bothTriggers = b(
        "script_ltrt",
        "script_ltrt",
        tr("LT and RT together (tap to hold, tap again to let go)")
    )
    private val tabLeft = b("tabLeft", "tab_left", tr("Previous tab"))
    private val tabRight = b("tabRight", "tab_right", tr("Next tab"))

    /**
     * Mission buttons in the order layoutControls lays out their row; the arguments are input id,
     * button, pad bits, trigger side, menu alias, help-only flag and extra ids.
     */
    private val missionButtons = listOf(
        MissionButton(226, b("script_lb", "script_lb", tr("LB")), 4, 0, 205, false, null),
        MissionButton(228, b("script_lt", "script_lt", tr("LT")), null, 1, 207, false, null),
        MissionButton(229, b("script_rt", "script_rt", tr("RT")), null, 2, 208, false, null),
        MissionButton(227, b("script_rb", "script_rb", tr("RB")), 8, 0, 206, false, null),
        MissionButton(224, b("script_x", "script_x", tr("X")), 128, 0, null, false, null),
        MissionButton(222, b("script_y", "script_y", tr("Y")), 16, 0, 204, false, listOf(75)),
        MissionButton(223, b("script_a", "script_a", tr("A")), 64, 0, null, false, null),
        MissionButton(225, b("script_b", "script_b", tr("B")), 32, 0, null, false, null),
        MissionButton(230, b("script_ls", "script_ls", tr("Left stick click")), 512, 0, null, false, null),
        MissionButton(231, b("script_rs", "script_rs", tr("Right stick click")), 1024, 0, null, false, null),
        MissionButton(232, b("script_pad_up", "script_pad_up", tr("Up")), 4096, 0, null, true, null),
        MissionButton(233, b("script_pad_down", "script_pad_down", tr("Down")), 16384, 0, null, true, null),
        MissionButton(234, b("script_pad_left", "script_pad_left", tr("Left")), 32768, 0, null, true, null)
    )
    /**
     * Ids polled by scripts at the last update plus ids the help asks for; written only by
     * updateMissionInputs.
     */
    private var polledMission = emptySet<Int>()
    /**
     * Last uptime the 187 and 188 pair was polled; it starts at minus infinity, so menuPolled is
     * false until the first such poll.
     */
    private var menuPolledAt = Double.NEGATIVE_INFINITY
    private var lastMissionLog = ""
    /**
     * Mission triggers toggled on by a tap; while latched the trigger reads 1 even after the
     * finger lifts.
     */
    private val latchedTriggers: MutableSet<Int> = LinkedHashSet()
    /**
     * Mission trigger inputs pressed last frame, so holding the button toggles the latch once.
     */
    private val triggerWasPressed: MutableSet<Int> = LinkedHashSet()
    /**
     * Last uptime each mission input was polled while a prompt, help or script menu was up.
     */
    private val missionAskedAt = HashMap<Int, Double>()
    /**
     * Seconds a mission button stays shown after its input was last polled, so it doesn't flicker
     * between polls.
     */
    private val missionButtonHold = 4.0
    /**
     * Mission inputs asked within missionButtonHold or currently pressed; shownMissionButtons
     * decides from it.
     */
    private var recentMission = emptySet<Int>()
    /**
     * Every built-in button. updateVisibility sets alpha only on allButtons (this list plus mod
     * buttons) and onDraw passes only allButtons to the painter, so a button left out here gets
     * neither.
     */
    private val baseButtons: List<ControlButton> = missionButtons.map { it.button } + listOf(
        fire, aim, leftFire, jump, sprint, enter, weapons, reload, cover, crouch,
        switcher, special, interact, detonate, zoomIn, zoomOut, weaponPrev, weaponNext,
        flashlight, talk, hideHud, gas, brake, handbrake, bikeJump, steerLeft, steerRight,
        driveBy, driveAim, duck, horn, lookBack, vehicleWeapon, towHook, towArmUp, towArmDown,
        roof, leanBack, leanForward, detachTrailer, dive, surface, airFire, gear, throttleUp, throttleDown,
        yawLeft, yawRight, camera, phone, pause, settings, mods, lights, radio, nextSong, up, down, left,
        right, accept, back, phoneOption, phoneKeysHandle, taxiHurry, taxiStop, tabLeft, tabRight, promptOption, bothTriggers
    )
    private var allButtons: List<ControlButton> = baseButtons
    private var modButtons: List<Pair<ControlButton, ModButton>> = emptyList()
    /**
     * Posted so the change is handled on the view's thread; reset runs first to release held mod
     * keys before the old mod buttons are replaced.
     */
    private val modButtonsChanged: () -> Unit = {
        post {
            reset()
            reloadModButtons()
        }
    }
    /**
     * Buttons on screen now, recomputed by updateVisibility; hit tests, layout, prompt glow and
     * the highlight all read it.
     */
    private var visible = emptyList<ControlButton>()

    /**
     * Pedals get a 10 dp touch slop in buttonAt, and slide targets let a finger slide from one to
     * another without lifting; handbrake slides but keeps the 4 dp slop.
     */
    init {
        for (button in listOf(gas, brake, dive, surface, throttleUp, throttleDown)) {
            button.isPedal = true
        }
        for (button in listOf(gas, brake, handbrake, dive, surface, throttleUp, throttleDown)) {
            button.slideTarget = true
        }
        isHapticFeedbackEnabled = true
    }

    /**
     * Maps input tokens from the help text to button names to glow; one token may light several
     * buttons, and only visible ones glow.
     */
    private val promptButtons = mapOf(
        "INPUT_ATTACK" to listOf("fire", "leftFire"), "INPUT_ATTACK2" to listOf("fire", "leftFire"),
        "INPUT_AIM" to listOf("aim"), "INPUT_JUMP" to listOf("jump"), "INPUT_SPRINT" to listOf("sprint"),
        "INPUT_PARACHUTE_DEPLOY" to listOf("sprint"), "INPUT_ENTER" to listOf("enter", "script_y"),
        "INPUT_SELECT_WEAPON" to listOf("weapons"), "INPUT_RELOAD" to listOf("reload"),
        "INPUT_MELEE_ATTACK_LIGHT" to listOf("reload"), "INPUT_COVER" to listOf("cover"),
        "INPUT_DUCK" to listOf("crouch"), "INPUT_CONTEXT" to listOf("interact", "talk"),
        "INPUT_TALK" to listOf("interact", "talk"), "INPUT_DETONATE" to listOf("detonate"),
        "INPUT_SNIPER_ZOOM" to listOf("zoomIn", "zoomOut"), "INPUT_SNIPER_ZOOM_IN_ONLY" to listOf("zoomIn"),
        "INPUT_SNIPER_ZOOM_OUT_ONLY" to listOf("zoomOut"), "INPUT_SNIPER_ZOOM_IN_SECONDARY" to listOf("zoomIn"),
        "INPUT_SNIPER_ZOOM_OUT_SECONDARY" to listOf("zoomOut"), "INPUT_WEAPON_SPECIAL_TWO" to listOf("flashlight"),
        "INPUT_WEAPON_WHEEL_NEXT" to listOf("weaponNext"), "INPUT_WEAPON_WHEEL_PREV" to listOf("weaponPrev"),
        "INPUT_SPECIAL_ABILITY" to listOf("special"), "INPUT_SPECIAL_ABILITY_PC" to listOf("special"),
        "INPUT_SPECIAL_ABILITY_SECONDARY" to listOf("special"), "INPUT_VEH_SPECIAL_ABILITY_FRANKLIN" to listOf("special"),
        "INPUT_CHARACTER_WHEEL" to listOf("switchCharacter"), "INPUT_SELECT_CHARACTER_MICHAEL" to listOf("switchCharacter"),
        "INPUT_SELECT_CHARACTER_FRANKLIN" to listOf("switchCharacter"), "INPUT_SELECT_CHARACTER_TREVOR" to listOf("switchCharacter"),
        "INPUT_VEH_ACCELERATE" to listOf("gas"), "INPUT_VEH_BRAKE" to listOf("brake"), "INPUT_VEH_HANDBRAKE" to listOf("handbrake"),
        "INPUT_VEH_MOVE_LR" to listOf("steer_left", "steer_right"), "INPUT_VEH_EXIT" to listOf("enter", "script_y"),
        "INPUT_VEH_HORN" to listOf("horn"), "INPUT_VEH_AIM" to listOf("driveAim"), "INPUT_VEH_ATTACK" to listOf("driveBy"),
        "INPUT_VEH_DUCK" to listOf("duck"), "INPUT_VEH_LOOK_BEHIND" to listOf("lookBack"), "INPUT_LOOK_BEHIND" to listOf("lookBack"),
        "INPUT_VEH_HEADLIGHT" to listOf("lights"), "INPUT_VEH_RADIO_WHEEL" to listOf("radio"), "INPUT_VEH_NEXT_RADIO" to listOf("radio"),
        "INPUT_VEH_PREV_RADIO" to listOf("radio"), "INPUT_VEH_SELECT_NEXT_WEAPON" to listOf("vehicleWeapon"),
        "INPUT_VEH_FLY_SELECT_NEXT_WEAPON" to listOf("vehicleWeapon"), "INPUT_VEH_GRAPPLING_HOOK" to listOf("towHook"), "INPUT_VEH_ROOF" to listOf("roof"), "INPUT_VEH_JUMP" to listOf("bikeJump"),
        "INPUT_VEH_PUSHBIKE_PEDAL" to listOf("gas"), "INPUT_VEH_PUSHBIKE_SPRINT" to listOf("gas"),
        "INPUT_VEH_PUSHBIKE_FRONT_BRAKE" to listOf("brake"), "INPUT_VEH_PUSHBIKE_REAR_BRAKE" to listOf("handbrake"),
        "INPUT_VEH_SUB_ASCEND" to listOf("surface"), "INPUT_VEH_SUB_DESCEND" to listOf("dive"),
        "INPUT_VEH_FLY_THROTTLE_UP" to listOf("throttleUp"), "INPUT_VEH_FLY_THROTTLE_DOWN" to listOf("throttleDown"),
        "INPUT_VEH_FLY_YAW_LEFT" to listOf("yawLeft"), "INPUT_VEH_FLY_YAW_RIGHT" to listOf("yawRight"),
        "INPUT_VEH_FLY_UNDERCARRIAGE" to listOf("gear"), "INPUT_VEH_FLY_ATTACK" to listOf("airFire"),
        "INPUT_NEXT_CAMERA" to listOf("camera"), "INPUT_PHONE" to listOf("phone"),
        "INPUT_FRONTEND_PAUSE" to listOf("pause"), "INPUT_FRONTEND_PAUSE_ALTERNATE" to listOf("pause"),
        "INPUT_FRONTEND_ACCEPT" to listOf("accept", "script_a"), "INPUT_FRONTEND_RDOWN" to listOf("accept", "script_a"), "INPUT_CELLPHONE_SELECT" to listOf("accept"),
        "INPUT_FRONTEND_CANCEL" to listOf("back", "script_b"), "INPUT_FRONTEND_RRIGHT" to listOf("back", "script_b"), "INPUT_CELLPHONE_CANCEL" to listOf("back"),
        "INPUT_FRONTEND_X" to listOf("prompt_option", "phone_option", "script_x"), "INPUT_FRONTEND_RLEFT" to listOf("prompt_option", "phone_option", "script_x"), "INPUT_CELLPHONE_EXTRA_OPTION" to listOf("phone_option"),
        "INPUT_FRONTEND_Y" to listOf("script_y"), "INPUT_FRONTEND_RUP" to listOf("script_y"),
        "INPUT_FRONTEND_UP" to listOf("up"), "INPUT_FRONTEND_DOWN" to listOf("down"), "INPUT_FRONTEND_LEFT" to listOf("left"), "INPUT_FRONTEND_RIGHT" to listOf("right"),
        "INPUT_CELLPHONE_UP" to listOf("up"), "INPUT_CELLPHONE_DOWN" to listOf("down"), "INPUT_CELLPHONE_LEFT" to listOf("left"), "INPUT_CELLPHONE_RIGHT" to listOf("right"),
        "INPUT_FRONTEND_LB" to listOf("tabLeft", "script_lb"), "INPUT_FRONTEND_RB" to listOf("tabRight", "script_rb"),
        "INPUT_FRONTEND_LT" to listOf("script_lt", "script_ltrt"), "INPUT_FRONTEND_RT" to listOf("script_rt", "script_ltrt"),
        "INPUT_SCRIPT_RUP" to listOf("script_y"), "INPUT_SCRIPT_RDOWN" to listOf("script_a", "accept"),
        "INPUT_SCRIPT_RLEFT" to listOf("script_x", "prompt_option"), "INPUT_SCRIPT_RRIGHT" to listOf("script_b", "back"),
        "INPUT_SCRIPT_LB" to listOf("script_lb"), "INPUT_SCRIPT_RB" to listOf("script_rb"),
        "INPUT_SCRIPT_LT" to listOf("script_lt", "script_ltrt"), "INPUT_SCRIPT_RT" to listOf("script_rt", "script_ltrt"),
        "INPUTGROUP_SCRIPT_TRIGGERS" to listOf("script_lt", "script_rt", "script_ltrt"),
        "INPUT_SCRIPT_LS" to listOf("script_ls"), "INPUT_SCRIPT_RS" to listOf("script_rs"),
        "PAD_RSTICK_ROTATE" to listOf("script_rt"), "INPUT_SCRIPT_PAD_UP" to listOf("script_pad_up", "up"),
        "INPUT_SCRIPT_PAD_DOWN" to listOf("script_pad_down", "down"), "INPUT_SCRIPT_PAD_LEFT" to listOf("script_pad_left", "left"),
        "INPUT_SCRIPT_PAD_RIGHT" to listOf("interact", "right"),
        "INPUTGROUP_SCRIPT_DPAD_ALL" to listOf("script_pad_up", "script_pad_down", "script_pad_left", "up", "down", "left", "right"),
        "INPUTGROUP_FRONTEND_DPAD_ALL" to listOf("up", "down", "left", "right"),
        "INPUTGROUP_FRONTEND_DPAD_UD" to listOf("up", "down"), "INPUTGROUP_FRONTEND_DPAD_LR" to listOf("left", "right"),
        "INPUTGROUP_CELLPHONE_NAVIGATE" to listOf("up", "down", "left", "right")
    )

    /**
     * Tokens parsed from the current help text; reread only when the help hash changes.
     */
    private var helpTokens = emptySet<String>()
    private var lastPromptLog = ""
    /**
     * Names of prompt buttons pressed at the last report, so a report goes out only when the set
     * changes.
     */
    private var promptButtonsDown = emptyList<String>()
    /**
     * Possible minimap taps: down uptime and position. A finger that moves more than 12 dp or
     * stays down 0.3 s or longer doesn't open the map.
     */
    private val mapTaps = HashMap<Int, Pair<Double, PointF>>()
    /**
     * Last seen position of each pointer, used as the previous point for a move event that has no
     * history.
     */
    private val lastPos = HashMap<Int, PointF>()
    private val painter = ControlPainter(context)

    // Drops a pending full-map request: in the menu it pulses once after 1.5 s, otherwise it expires after 5 s.
    private fun advanceFullMap(now: Double) {
        // Called once per frame from padState, so these delays are checked at frame rate; with no
        // pending request it returns at once.
        val requested = fullMapRequestedAt ?: return
        if (controlContext == ControlContext.MENU && now - requested > 1.5) {
            pulse(64, 0.12)
            fullMapRequestedAt = null
            return
        }
        if (now - requested > 5.0) {
            fullMapRequestedAt = null
        }
    }

    private fun b(name: String, glyph: String, label: String) =
        ControlButton(name, glyph, label)

    /**
     * Build order: menu layout, then the phone dock, then the play layouts when no prompt or
     * script menu is up (or while editing), otherwise the prompt layout.
     */
    private fun baseVisible(): List<ControlButton> {
        val base = if (controlContext.driving) {
            listOf(hideHud, radio, lights, camera, phone, pause, settings)
        } else {
            listOf(hideHud, camera, phone, pause, settings)
        }
        // Steering buttons appear only with the setting on; bikes and bicycles also get the two
        // lean buttons.
        val lean = when {
            !GameSettings.steeringButtons -> emptyList()
            controlContext != ControlContext.BIKE && controlContext != ControlContext.BICYCLE -> listOf(steerLeft, steerRight)
            else -> listOf(steerLeft, steerRight, leanBack, leanForward)
        }
        return when {
            controlContext == ControlContext.MENU -> listOf(pause, settings, up, down, left, right, accept, back, tabLeft, tabRight)
            phoneDock -> phoneLayout(base, lean)
            // Reads as (no prompt and no script menu) or editing, so editing always gets the full
            // play layout.
            !promptActive && !scriptMenu || editing -> when {
                // The tvCouch and taxi layouts replace the normal play layout, but never while
                // editing, so every button stays placeable.
                tvCouch && !editing -> listOf(camera, phone, pause, settings, up, down, left, right) + (if (asksInteract) listOf(interact) else emptyList())
                taxiRide && !editing -> listOf(camera, phone, pause, settings, radio, left, right, accept, taxiHurry, taxiStop, enter, lookBack)
                else -> when (controlContext) {
                    // A toggled aim swaps jump, crouch and sprint for leftFire.
                    ControlContext.ON_FOOT -> if (aimToggled) base + listOf(fire, aim, enter, weapons, reload, cover, leftFire) else base + listOf(fire, aim, jump, enter, weapons, reload, cover, crouch) + if (GameSettings.sprintButton) listOf(sprint) else emptyList()
                    ControlContext.CAR -> base + listOf(gas, brake, handbrake, enter, driveBy, driveAim, duck, horn, lookBack, vehicleWeapon) + lean
                    ControlContext.BOAT -> base + listOf(gas, brake, handbrake, enter, driveBy, driveAim, duck, horn, lookBack, vehicleWeapon) + lean
                    ControlContext.BIKE -> base + listOf(gas, brake, handbrake, enter, driveBy, driveAim, duck, horn, lookBack, vehicleWeapon) + lean
                    ControlContext.BICYCLE -> listOf(hideHud, camera, phone, pause, settings, radio, gas, brake, handbrake, bikeJump, enter, lookBack) + lean
                    ControlContext.SUB -> base + listOf(gas, brake, enter, dive, surface, lookBack) + lean
                    ControlContext.HELI -> base + listOf(airFire, vehicleWeapon, enter, throttleUp, throttleDown, yawLeft, yawRight)
                    // With the plane stick, throttle and yaw come from the right-side drag, so
                    // those buttons are left out.
                    ControlContext.PLANE -> if (planeStickEnabled) {
                        base + listOf(airFire, vehicleWeapon, gear, enter)
                    } else {
                        base + listOf(airFire, vehicleWeapon, gear, enter, throttleUp, throttleDown, yawLeft, yawRight)
                    }
                    ControlContext.MENU -> emptyList()
                }
            }
            else -> {
                // The arrow pad is left out while one of these mission actions is polled, unless a script menu
                // is open or one of the help entries 232..235 was asked for.
                val bearings = if (polledMission.any { it in setOf(218, 219, 220, 221, 39) } && !scriptMenu && helpAsked.none { it in setOf(232, 233, 234, 235) }) emptyList() else listOf(up, down, left, right)
                val interactButton = if (asksInteract) listOf(interact) else emptyList()
                // Prompt layout: camera and system buttons, optional arrows and interact, then
                // accept, back and the option button.
                listOf(camera, pause, settings) + bearings + interactButton + listOf(accept, back, promptOption)
            }
        }
    }

    /**
     * Decides what a new finger controls. Priority: minimap tap registration (kept alongside any
     * role), the weapon wheel ring, a button under the finger, then a stick or the look area by
     * screen side.
     */
    private fun beginTouch(pointer: Int, x: Float, y: Float) {
        // Counts as a possible map tap only outside the menu and dock and with no button under the
        // finger; the minimap rect is grown by 8 dp on each side.
        if (controlContext != ControlContext.MENU && !phoneDock && buttonAt(x, y) == null && RectF(minimapRect()).apply { inset(-8 * density, -8 * density) }.contains(x, y)) {
            mapTaps[pointer] = now() to PointF(x, y)
        }
        val safe = safeArea()
        // The left 45% of the safe area is the stick side.
        val left = x < safe.left + safe.width() * 0.45f
        val pressed = buttonAt(x, y)
        // While the weapon wheel is held, a touch on its ring picks a slot instead of pressing
        // what lies beneath, except for the wheel and cycle buttons themselves.
        if (onWheel(x, y) && pressed !== weaponPrev && pressed !== weaponNext && pressed !== weapons) {
            roles[pointer] = Role.WheelPoint(PointF(x, y))
            haptic()
            return
        }
        if (pressed != null) {
            press(pressed, pointer, x, y)
            return
        }
        when {
            // In the menu the left side is a move stick for navigation; a second stick finger is
            // ignored.
            controlContext == ControlContext.MENU && left -> if (!has(::isStick)) {
                roles[pointer] = Role.MoveStick
                moveStick.begin(x, y)
            }
            // The right side while the phone dock is open skips this branch and falls to the else
            // branch below.
            controlContext != ControlContext.MENU && (!phoneDock || left) -> if (planeStickEnabled && !left) {
                if (!has { it is Role.PlaneStick }) {
                    roles[pointer] = Role.PlaneStick
                    rightStick.begin(x, y)
                }
            } else if (controlContext.flying && left) {
                if (!has(::isStick)) {
                    roles[pointer] = Role.MoveStick
                    moveStick.begin(x, y)
                }
            } else if (left && controlContext.driving && GameSettings.steeringButtons) Unit else if (left) {
                // The top 20% of the safe area never starts a stick.
                if (y > safe.top + safe.height() * 0.20f && !has(::isStick)) {
                    roles[pointer] = if (controlContext.driving) Role.Steer else Role.MoveStick
                    moveStick.begin(x, y)
                }
            } else if (!has { it is Role.Look }) {
                roles[pointer] = Role.Look
                if (!swipeCameraEnabled) lookStick.begin(x, y)
            }
            else -> if (!has { it is Role.Look }) {
                roles[pointer] = Role.Look
                lookStick.begin(x, y)
            }
        }
    }

    /**
     * Fire and pedals get 10 dp of slop and other buttons 4 dp; where slop areas overlap, the
     * button whose centre is nearest wins.
     */
    private fun buttonAt(x: Float, y: Float, slidingOnly: Boolean = false): ControlButton? =
        visible.filter { (!slidingOnly || it.slideTarget) && it.contains(x, y, (if (it === fire || it.isPedal) 10 else 4) * density) }
            .minByOrNull { hypot((it.centerX - x).toDouble(), (it.centerY - y).toDouble()).toFloat() }

    /**
     * Drops gathered swipe travel and the mouse remainder; outside editing it also clears any
     * swipe already queued in Input.
     */
    private fun clearCameraTravel() {
        pendingCameraTravel.set(0f, 0f)
        fractionalMousePixels.set(0f, 0f)
        if (!editing) Input.clearCameraSwipe()
    }

    /**
     * Mod buttons whose show rule passes in the current context.
     */
    private val shownModButtons: List<ControlButton> get() = modButtons.filter { modButtonShows(it.second) }.map { it.first }

    /**
     * Early returns: pad scheme while editing shows only mod buttons, controller-only shows
     * settings (plus mods), a hidden HUD shows only its toggle. Otherwise the context layout is
     * extended with mission, switch, mod and hint-driven buttons.
     */
    private fun computeVisible(): List<ControlButton> {
        val padScheme = this.padScheme
        if (padScheme && editing) return shownModButtons
        if (controllerOnly && !editing) return (if (modsActive) listOf(settings, mods) else listOf(settings)) +
            (if (padScheme && modsActive && controlContext != ControlContext.MENU) shownModButtons else emptyList())
        // The HUD can't be hidden over a dock, prompt, script menu or the menu, so their controls
        // stay reachable.
        val hidden = hudHidden && !editing && !phoneDock && !promptActive && !scriptMenu && controlContext != ControlContext.MENU
        if (hidden) return listOf(hideHud)
        val list = baseVisible().toMutableList()
        if ((modsActive || editing) && list.contains(settings)) list.add(mods)
        // Mission buttons are skipped where the list already covers their input; see
        // shownMissionButtons.
        if (!editing) list.addAll(shownMissionButtons(list))
        val onFoot = !phoneDock && !promptActive && controlContext != ControlContext.MENU
        // During a prompt the character switcher still shows for the chop ped model, or when input
        // 19 is polled and the game isn't paused.
        val help = promptActive && !phoneDock && (hints.pedModel == ControlStyle.chop || polledMission.contains(19) && !gamePaused)
        if (characterSwitchEnabled && (onFoot || help) && controlContext != ControlContext.MENU) list.add(switcher)
        // Reads as (modsActive and onFoot) or (editing outside the menu); onFoot here means no
        // dock, prompt or menu, not walking.
        if (modsActive && onFoot || editing && controlContext != ControlContext.MENU) list.addAll(shownModButtons)
        if (editing && controlContext != ControlContext.MENU && !padScheme) list.add(phoneKeysHandle)
        // While editing, every context button is shown so it can be placed.
        if (editing && !controlContext.flying) {
            list.addAll(if (controlContext == ControlContext.ON_FOOT)
                listOf(special, interact, detonate, zoomIn, zoomOut, weaponPrev, weaponNext, leftFire, flashlight, talk)
            else listOf(special, interact, detonate, towHook, towArmUp, towArmDown, roof))
            return list
        }
        // Hint-driven extras, only in normal play and not while flying.
        if (onFoot && !controlContext.flying) {
            if (hints.specialShown && !aimToggled) list.add(special)
            if (hints.canDetonate || hints.helpDetonate) list.add(detonate)
            if (asksInteract && !aimToggled) list.add(interact)
            if (controlContext == ControlContext.ON_FOOT && aimToggled) list.addAll(listOf(zoomIn, zoomOut, flashlight))
            if (controlContext == ControlContext.ON_FOOT) list.add(talk)
            // The cycle buttons appear only while the weapon wheel is held.
            if (controlContext == ControlContext.ON_FOOT && has { it is Role.WeaponWheel }) list.addAll(listOf(weaponPrev, weaponNext))
            if (controlContext == ControlContext.CAR && ControlStyle.towTrucks.contains(hints.vehicleModel)) list.add(towHook)
            if (controlContext == ControlContext.CAR && ControlStyle.armVehicles.contains(hints.vehicleModel)) list.addAll(listOf(towArmUp, towArmDown))
            if (controlContext == ControlContext.CAR && ControlStyle.convertibles.contains(hints.vehicleModel)) list.add(roof)
            if (controlContext == ControlContext.CAR && hints.trailerAttached) list.add(detachTrailer)
        }
        if (onFoot && controlContext.flying && asksInteract) list.add(interact)
        if (onFoot && controlContext == ControlContext.HELI && ControlStyle.cargobobs.contains(hints.vehicleModel)) list.add(towHook)
        if (onFoot && controlContext.driving && hints.selfRadioPlaying) list.add(nextSong)
        return list
    }

    /**
     * Moving and steering share moveStick, so they count as one stick.
     */
    private fun isStick(r: Role) = r is Role.MoveStick || r is Role.Steer
    /**
     * Releases whatever the finger held. A map tap opens the full map if it lifts within 0.3 s and
     * wasn't dropped by moving. Closing the weapon wheel hides the cycle buttons; a radio release
     * under 0.25 s sends a 0.1 s pulse of bit 32768; lifting the stick finger ends sprinting,
     * latched or not.
     */
    private fun endTouch(id: Int) {
        lastPos.remove(id)
        mapTaps.remove(id)?.takeIf { now() - it.first < 0.3 }?.let { openFullMap() }
        val r = roles.remove(id) ?: return
        dragOrigins.remove(id)
        when (r) {
            is Role.Btn -> { r.button.pressed = false; setModKeys(r.button, false)
                // Lifting enter cancels an aircraft exit hold and clears its progress.
                if (r.button === enter) { exitHoldStart = null; enter.progress = 0f } }
            is Role.FireLook -> { r.button.pressed = false
                if (r.button === fire || r.button === driveBy) fireStartedAt = null
                // Aim's FireLook role doesn't refresh lastFireTime; fire, driveBy and leftFire do.
                if (r.button !== aim) lastFireTime = now() }
            is Role.WheelPoint -> {}
            is Role.WeaponWheel -> { weapons.pressed = false; updateVisibility() }
            is Role.CharacterWheel -> switcher.pressed = false
            is Role.RadioWheel -> { radio.pressed = false; if (now() - r.since < 0.25) pulse(32768, 0.1) }
            is Role.Look -> lookStick.end()
            is Role.PlaneStick -> rightStick.end()
            is Role.MoveStick, is Role.Steer -> { moveStick.end(); sprintSince = null; sprintLatched = false }
        }
    }

    // Applies the pending swipe travel to the camera; a mode switch or an unavailable swipe camera discards it.
    private fun flushCameraTravel() {
        // A mode switch discards travel gathered under the old mode.
        val mode = GameSettings.cameraTouchMode.also { if (it != lastCameraMode) { clearCameraTravel(); lastCameraMode = it } }
        noteSwipeState(mode)
        // Travel is discarded rather than kept, so nothing gathered while the swipe camera is
        // blocked is applied later.
        if (!swipeCameraEnabled || has(::isSelectionWheel)) { clearCameraTravel(); return }
        // Sensitivity is picked by mode and by whether the player is aiming.
        val scale = (if (mode == GameSettings.CameraTouchMode.SWIPE_MOUSE) {
            if (aiming) GameSettings.mouseAimSensitivity else GameSettings.mouseLookSensitivity
        } else {
            if (aiming) GameSettings.swipeAimSensitivity else GameSettings.swipeLookSensitivity
        }).toFloat()
        val dx = pendingCameraTravel.x * scale
        val dy = pendingCameraTravel.y * scale
        pendingCameraTravel.set(0f, 0f)
        if (dx == 0f && dy == 0f) return
        when (mode) {
            GameSettings.CameraTouchMode.STICK -> {}
            // Pad mode sends the swipe with y flipped, so dragging up gives a positive y.
            GameSettings.CameraTouchMode.SWIPE_PAD -> Input.queueCameraSwipe(dx, -dy)
            GameSettings.CameraTouchMode.SWIPE_MOUSE -> {
                // Mouse mode example: dx 2.7 with a 0.5 carry gives 3.2, so 3 pixels go out and
                // 0.2 carries; toInt truncates toward zero, so -2.7 sends -2 and carries -0.7.
                // Each axis is clamped to ±1600 first.
                val mx = (dx + fractionalMousePixels.x).coerceIn(-1600f, 1600f)
                val my = (dy + fractionalMousePixels.y).coerceIn(-1600f, 1600f)
                val pixelX = mx.toInt(); val pixelY = my.toInt()
                fractionalMousePixels.set(mx - pixelX, my - pixelY) // carry the remainder
                if (pixelX != 0 || pixelY != 0) Input.mouseInput(pixelX, pixelY, mouseButtons)
            }
        }
    }

    // Area of the in-game phone inside the centered 16:9 game frame.
    private fun gamePhoneRect(): RectF {
        // Example: a 2400x1080 view gives a 1920x1080 frame from x 240 to 2160; without the phone
        // camera the phone rect is x 1257.6..1660.8, y 324..1015.2.
        val frameWidth = min(width.toFloat(), height * 16f / 9)
        val frameHeight = min(height.toFloat(), width * 9f / 16)
        val halfWidth = frameWidth / 2f
        val halfHeight = frameHeight / 2f
        val frame = RectF(width / 2f - halfWidth, height / 2f - halfHeight, width / 2f + halfWidth,
            height / 2f + halfHeight)
        // The phone camera uses a wider, shorter rectangle further left.
        if (hints.phoneCamera) {
            return RectF(frame.left + frame.width() * 0.4f, frame.top + frame.height() * 0.36f,
                frame.left + frame.width() * 0.75f, frame.top + frame.height() * 0.73f)
        }
        return RectF(frame.left + frame.width() * 0.53f, frame.top + frame.height() * 0.3f,
            frame.left + frame.width() * 0.74f, frame.top + frame.height() * 0.94f)
    }

    /**
     * Help that asks for interact, or a context prompt waiting.
     */
    private val asksInteract get() = hints.helpContext || hints.contextPrompt

    /**
     * Help input bits 0..17 map to ids 218..235, so helpInputs 0b101 gives {218, 220}; help exit
     * adds 75. Empty when no help is shown.
     */
    private val helpAsked: Set<Int>
        get() = if (!hints.helpShown) emptySet() else buildSet {
            (0 until 18).filter { hints.helpInputs and (1 shl it) != 0 }.forEach { add(218 + it) }
            if (hints.helpExit) add(75)
        }
    /**
     * The swipe camera needs normal on-foot or driving play with no phone, prompt, phone browser
     * or help asking for the right stick.
     */
    private val cameraSwipeAvailable
        get() = controlContext != ControlContext.MENU && !phoneDock && !gamePhoneOut &&
                !promptActive && !controlContext.flying && !hints.phoneBrowser && !helpAsksRightStick
    private val swipeCameraEnabled get() = GameSettings.cameraTouchMode != GameSettings.CameraTouchMode.STICK && cameraSwipeAvailable
    private val helpAsksRightStick get() = helpAsked.any { it == 220 || it == 221 }

    private val phoneKeys get() = listOf(up, down, left, right, accept, back, phoneOption)

    /**
     * Smallest width under 600 dp; on these the thumb area is the whole safe area.
     */
    private val phoneScreen get() = resources.configuration.smallestScreenWidthDp < 600

    private val planeStickEnabled
        get() = controlContext == ControlContext.PLANE && GameSettings.airplaneRightStick && !phoneDock &&
                !promptActive && !editing

    /**
     * A script menu counts only outside the menu context and without the dock.
     */
    private val scriptMenu get() = (menuPolled || frontendScreen) && controlContext != ControlContext.MENU && !phoneDock

    /**
     * Taxi passenger with the taxi menu up, in the taxi model.
     */
    private val taxiRide get() = hints.passenger && hints.taxiMenu && hints.vehicleModel == ControlStyle.taxi

    private fun haptic() = performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    /**
     * The menu context and docked phone keys ignore player hiding, so navigation can't be hidden
     * away.
     */
    private fun hiddenByPlayer(button: ControlButton) = controlContext != ControlContext.MENU && (!phoneDock || button !in phoneKeys) && ControlsLayout.isHidden(layoutGroup, button.name)

    // Upper-cased '~'-separated tokens that name inputs.
    private fun inputTokens(text: String): Set<String> =
        text.split('~').map { it.uppercase(Locale.ROOT) }.filter { it.startsWith("INPUT") || it.startsWith("PAD_") }.toSet()

    private fun isSelectionWheel(r: Role) = r is Role.WeaponWheel || r is Role.CharacterWheel || r is Role.RadioWheel
    private fun has(check: (Role) -> Boolean) = roles.values.any(check)

    /**
     * Places every button for the current size, shown or not, then applies saved edits to visible
     * ones and lays out the phone keys last. Does nothing before the view has a size.
     */
    private fun layoutControls() {
        if (width == 0 || height == 0) return
        val safe = safeArea()
        val thumbs = thumbArea(safe)
        // base is pixels per design unit: a 900x400 dp thumb area gives min(1.25, 1.082, 0.983) =
        // 0.983, kept at least 0.80, then scaled by the control scale setting and density.
        val base = (min(1.25f, min(thumbs.width() / density / 832f, thumbs.height() / density / 407f)))
            .coerceAtLeast(0.80f) *
            GameSettings.controlScale.toFloat() * density

        // Maps fractions of an area to a point inside it.
        fun pointIn(area: RectF, x: Float, y: Float): PointF =
            PointF(area.left + x * area.width(), area.top + y * area.height())

        fun thumbPoint(area: RectF, x: Float, y: Float): PointF =
            PointF(area.left + x * area.width(), area.top + y * area.height())

        lookStick.baseDiameter = 120f * base
        lookStick.travel = 48f * base
        moveStick.baseDiameter = 120f * base
        moveStick.travel = 48f * base
        rightStick.baseDiameter = 128f * base
        rightStick.travel = 52f * base
        // The plane stick's resting spot exists only while the plane stick is in use.
        rightStick.idleOrigin = if (planeStickEnabled) thumbPoint(thumbs, 0.80f, 0.60f) else null

        // Square button, positioned in the thumb area or, if safeRelative, in the safe area.
        fun place(button: ControlButton, x: Float, y: Float, size: Float, safeRelative: Boolean = false) {
            // Square buttons never shrink below 44 dp.
            val size = maxOf(44f * density, base * size)
            val point = if (safeRelative) pointIn(safe, x, y) else thumbPoint(thumbs, x, y)
            button.place(point.x, point.y, size, size)
        }

        fun pedal(button: ControlButton, x: Float, y: Float, width: Float, height: Float) {
            val point = thumbPoint(thumbs, x, y)
            button.place(point.x, point.y, width * base, height * base)
        }

        val hudOrder = listOf(hideHud, radio, nextSong, lights, camera, phone, pause, settings, mods)
        val hudVisible = if (controllerOnly && !editing) {
            listOf(camera, phone, pause, settings) + if (modsActive) listOf(mods) else emptyList()
        } else {
            visible
        }.let { entries -> hudOrder.filter { it in entries } }
        // The top row follows hudOrder, not the visible list's order, centred 54 units apart: with
        // five buttons the indices become offsets -2..2 around the middle at 8% height of the safe
        // area.
        hudVisible.forEachIndexed { index, button ->
            place(button, 0.50f + (index - (hudVisible.size - 1) / 2f) * 54f * base / safe.width(), 0.08f, 40f, true)
        }

        // Default spots as fractions of the thumb area, sizes in design units.
        place(fire, 0.885f, 0.70f, 78f)
        place(aim, 0.735f, 0.76f, 62f)
        place(jump, 0.80f, 0.43f, 56f)
        place(sprint, 0.70f, 0.30f, 50f)
        place(enter, 0.955f, 0.42f, 54f)
        place(weapons, 0.955f, 0.17f, 50f)
        place(reload, 0.69f, 0.50f, 50f)
        place(cover, 0.60f, 0.82f, 52f)
        place(crouch, 0.58f, 0.60f, 44f)
        place(leftFire, 0.10f, 0.36f, 58f)
        place(switcher, 0.955f, 0.295f, 46f)
        place(special, 0.86f, 0.24f, 48f)
        place(interact, 0.60f, 0.38f, 52f)
        place(detonate, 0.52f, 0.68f, 48f)
        place(zoomIn, 0.66f, 0.24f, 44f)
        place(zoomOut, 0.74f, 0.24f, 44f)
        place(flashlight, 0.58f, 0.24f, 44f)
        place(talk, 0.515f, 0.42f, 46f)

        // The weapon cycle buttons sit either side of the screen centre.
        val centerX = (width / 2f - safe.left) / safe.width()
        val centerY = (height / 2f - safe.top) / safe.height()
        val wheelOffset = 34f * base / safe.width()
        place(weaponPrev, centerX - wheelOffset, centerY, 50f, true)
        place(weaponNext, centerX + wheelOffset, centerY, 50f, true)

        // Pedals are rectangles and skip the 44 dp minimum.
        pedal(gas, 0.905f, 0.72f, 74f, 108f)
        pedal(brake, 0.775f, 0.80f, 74f, 78f)
        place(handbrake, 0.79f, 0.52f, 56f)
        place(steerLeft, 0.08f, 0.65f, 80f)
        place(steerRight, 0.215f, 0.65f, 80f)
        place(leanBack, 0.1475f, 0.54f, 52f)
        place(leanForward, 0.1475f, 0.76f, 52f)
        place(driveBy, 0.655f, 0.50f, 58f)
        place(bikeJump, 0.655f, 0.50f, 58f)
        place(driveAim, 0.655f, 0.71f, 50f)
        place(duck, 0.555f, 0.50f, 46f)
        place(horn, 0.06f, 0.36f, 46f)
        place(lookBack, 0.155f, 0.36f, 44f)
        place(vehicleWeapon, 0.955f, 0.17f, 48f)
        place(towHook, 0.655f, 0.27f, 50f)
        place(roof, 0.575f, 0.27f, 50f)
        place(detachTrailer, 0.655f, 0.27f, 50f)
        place(towArmUp, 0.575f, 0.27f, 46f)
        place(towArmDown, 0.495f, 0.27f, 46f)

        pedal(surface, 0.655f, 0.64f, 62f, 66f)
        pedal(dive, 0.655f, 0.84f, 62f, 66f)
        place(airFire, 0.80f, 0.30f, 62f)
        place(gear, 0.655f, 0.24f, 46f)
        pedal(throttleUp, 0.905f, 0.56f, 74f, 96f)
        pedal(throttleDown, 0.905f, 0.85f, 74f, 64f)
        place(yawLeft, 0.655f, 0.86f, 54f)
        place(yawRight, 0.775f, 0.86f, 54f)

        // Arrow pad cross: each arrow sits 58 design units from the centre, turned into fractions
        // of each axis of the thumb area.
        val pad = 58f * base
        val padXFraction = pad / thumbs.width()
        val padYFraction = pad / thumbs.height()
        place(up, 0.12f, 0.70f - padYFraction, 52f)
        place(down, 0.12f, 0.70f + padYFraction, 52f)
        place(left, 0.12f - padXFraction, 0.70f, 52f)
        place(right, 0.12f + padXFraction, 0.70f, 52f)
        place(accept, 0.905f, 0.70f, 68f)
        place(back, 0.765f, 0.84f, 56f)
        place(phoneOption, 0.765f, 0.56f, 56f)
        place(taxiHurry, 0.765f, 0.52f, 58f)
        place(taxiStop, 0.765f, 0.84f, 58f)
        place(promptOption, 0.765f, 0.56f, 56f)

        // The phone keys handle sits to the left of the game's phone.
        val gamePhone = gamePhoneRect()
        val handleSize = max(44f * density, 54f * base)
        phoneKeysHandle.place(gamePhone.left - 90f * base, gamePhone.centerY(), handleSize, handleSize)

        // Trigger row: the both-triggers button first, then mission buttons in list order, centred
        // 60 units apart at 27% height.
        val triggers = listOf(bothTriggers) + missionButtons.map { it.button }
        val shownTriggers = triggers.filter { it in visible }
        val triggerSpacing = 60f * base / safe.width()
        shownTriggers.forEachIndexed { index, button ->
            place(button, 0.50f + (index - (shownTriggers.size - 1) / 2f) * triggerSpacing, 0.27f, 52f)
        }
        place(tabLeft, 0.05f, 0.12f, 46f, true)
        place(tabRight, 0.95f, 0.12f, 46f, true)
        val modControls = modButtons.map { it.first }.filter { it in visible }
        // Pad scheme: rows of four across the right half; otherwise columns of four going down
        // from 30% width.
        modControls.forEachIndexed { index, button ->
            if (padScheme) {
                place(button, 0.56f + (index % 4) * 0.07f, 0.26f + (index / 4) * 0.12f, 46f)
            } else {
                place(button, 0.30f + (index / 4) * 0.075f, 0.24f + (index % 4) * 0.14f, 46f)
            }
        }

        // Apply saved position and scale edits. Skipped in the menu, and for the phone keys while
        // the phone is docked.
        if (controlContext != ControlContext.MENU) {
            for (button in visible) {
                if (phoneDock && button in phoneKeys) continue
                val saved = ControlsLayout.entry(layoutGroup, button.name) ?: continue
                // Saved scale multiplies the default size, with a 36 dp floor; saved x and y are
                // fractions of the safe area.
                val w = max(36f * density, button.frame.width() * saved.scale.toFloat())
                val h = max(36f * density, button.frame.height() * saved.scale.toFloat())
                val point = pointIn(safe, saved.x.toFloat(), saved.y.toFloat())
                button.place(point.x, point.y, w, h)
            }
        }
        // Phone keys are laid out last so their saved or chosen spot overrides the defaults above.
        if (phoneDock && controlContext != ControlContext.MENU) placePhoneKeys(base, safe)
    }

    // Screen rectangle of the minimap, honouring the saved minimap position and scale.
    private fun minimapRect(): RectF {
        // The minimap sits in a centred frame at most 16:9 wide; saved dx, dy and scale are
        // fractions of that frame, with small fixed nudges on left and bottom.
        val viewportW = width.toFloat()
        val viewportH = height.toFloat()
        val mapSize = min(viewportW, viewportH * 16f / 9f)
        val rect = RectF(viewportW / 2f - mapSize / 2f, 0f, viewportW / 2f + mapSize / 2f, viewportH)
        val layout = GameSettings.minimapLayout
        val heightPx = layout.scale.toFloat() * MinimapGeometry.height * rect.height()
        val widthPx = layout.scale.toFloat() * MinimapGeometry.width * rect.width()
        val left = rect.left + rect.width() * (layout.dx.toFloat() - 0.0045f)
        val bottom = rect.bottom + rect.height() * (layout.dy.toFloat() + 0.002f)
        return RectF(left, bottom - heightPx, left + widthPx, bottom)
    }

    /**
     * MODEL buttons show only in that vehicle model, or in any vehicle while editing.
     */
    private fun modButtonShows(spec: ModButton): Boolean = when (spec.show) {
        ModButton.Show.ALWAYS -> true
        ModButton.Show.VEHICLE -> controlContext != ControlContext.ON_FOOT
        ModButton.Show.MODEL -> controlContext != ControlContext.ON_FOOT && (editing || hints.vehicleModel == spec.model)
    }

    /** True where a point lies in the ring of an open weapon wheel. */
    private fun onWheel(x: Float, y: Float): Boolean {
        // Ring between 6% and 40% of view height around the view centre, only on foot while the
        // wheel is held.
        if (controlContext != ControlContext.ON_FOOT || !has { it is Role.WeaponWheel }) return false
        val r = Math.hypot((x - width / 2f).toDouble(), (y - height / 2f).toDouble()).toFloat()
        return r > height * 0.06f && r < height * 0.4f
    }

    /**
     * Updates a finger's role for one move; px, py is the previous point and x, y the current one.
     */
    private fun moveTouch(id: Int, px: Float, py: Float, x: Float, y: Float) {
        /* A finger that has drifted too far is no longer a map tap. */
        mapTaps[id]?.let {
            if (kotlin.math.hypot((x - it.second.x).toDouble(), (y - it.second.y).toDouble())
                    .toFloat() > 12 * density
            ) mapTaps.remove(id)
        }
        when (val role = roles[id] ?: return) {
            is Role.MoveStick, is Role.Steer -> moveStick.move(x, y)
            is Role.RadioWheel -> role.current = PointF(x, y)
            is Role.PlaneStick -> {
                rightStick.move(x, y)
                // Dragging up raises the throttle; twice the stick travel spans one unit, so with
                // travel 156 px a 312 px upward drag adds 1 before the clamp.
                planeThrottle = (planeThrottle - (y - py) / (rightStick.travel * 2))
                    .coerceIn(-1f, 1f)
            }
            is Role.Look -> {
                // Look role: swipe travel or the look stick, by camera mode.
                if (swipeCameraEnabled) trackCameraSwipe(px, py, x, y) else lookStick.move(x, y)
            }
            is Role.FireLook -> {
                // Fire, driveBy and aim drags also steer the swipe camera; left-hand fire does
                // not.
                if (role.button !== leftFire) trackCameraSwipe(px, py, x, y)
                // Only the current end is updated; the origin stays where the finger landed.
                dragOrigins[id]?.let { dragOrigins[id] = it.first to PointF(x, y) }
            }
            is Role.WeaponWheel -> role.current = PointF(x, y)
            is Role.CharacterWheel -> role.current = PointF(x, y)
            is Role.WheelPoint -> role.point = PointF(x, y)
            is Role.Btn -> {
                val pressed = role.button
                // A slide target hands its press to another slide target once the finger leaves
                // its 10 dp slop; over anything else the old button stays pressed.
                if (pressed.slideTarget && !pressed.contains(x, y, 10 * density)) {
                    buttonAt(x, y, slidingOnly = true)?.takeIf { it !== pressed }?.let {
                        pressed.pressed = false; it.pressed = true; haptic()
                        roles[id] = Role.Btn(it)
                    }
                }
            }
        }
    }

    /** Reports whether swipe camera is on and, if not, what blocks it; only changes are reported. */
    private var lastSwipeState = ""
    /**
     * The blocker list mirrors cameraSwipeAvailable plus the selection wheel check; called from
     * flushCameraTravel every frame, it reports only changes.
     */
    private fun noteSwipeState(mode: GameSettings.CameraTouchMode) {
        val state = when {
            mode == GameSettings.CameraTouchMode.STICK -> "stick"
            else -> {
                val blockers = buildList {
                    if (controlContext == ControlContext.MENU) add("menu")
                    if (phoneDock) add("phone dock")
                    if (gamePhoneOut) add("phone out")
                    if (promptActive) add("prompt")
                    if (controlContext.flying) add("flying")
                    if (hints.phoneBrowser) add("phone browser")
                    if (helpAsksRightStick) add("help asks right stick")
                    if (has(::isSelectionWheel)) add("selection wheel")
                }
                if (blockers.isEmpty()) "on" else "off (${blockers.joinToString(", ")})"
            }
        }
        if (state == lastSwipeState) return
        lastSwipeState = state
        hintsChanged("Swipe camera: $state")
    }

    private fun noteVehicleLatch() {
        hintsChanged("Touch: vehicle aim ${if (driveAimLatched) "on" else "off"}, duck ${if (duckLatched) "on" else "off"} (tap to toggle)")
    }

    /**
     * Uptime in seconds; every timer in this class uses it.
     */
    private fun now() = SystemClock.uptimeMillis() / 1000.0

    /**
     * Dock layouts keep driving controls but drop weapon and aim buttons, and add the phone keys.
     */
    private fun phoneLayout(utility: List<ControlButton>, steering: List<ControlButton>): List<ControlButton> =
        when (controlContext) {
            ControlContext.ON_FOOT -> utility + phoneKeys
            ControlContext.CAR, ControlContext.BOAT, ControlContext.BIKE ->
                utility + listOf(gas, brake, handbrake, enter, horn, lookBack) + steering + phoneKeys
            ControlContext.BICYCLE ->
                listOf(camera, phone, pause, settings, radio, gas, brake, handbrake, enter, lookBack) +
                    steering + phoneKeys
            ControlContext.SUB ->
                utility + listOf(gas, brake, enter, lookBack) + steering + phoneKeys
            ControlContext.HELI ->
                utility + listOf(enter, throttleUp, throttleDown, yawLeft, yawRight) + phoneKeys
            ControlContext.PLANE ->
                utility + listOf(gear, enter, throttleUp, throttleDown, yawLeft, yawRight) + phoneKeys
            ControlContext.MENU -> emptyList()
        }

    /** Lays out the phone's keys: at the saved spot if there is one, else at whichever
     *  spot beside the game phone covers the least of the screen's other controls. */
    private fun placePhoneKeys(baseScale: Float, safe: RectF) {
        val entry = ControlsLayout.entry(layoutGroup, phoneKeysHandle.name)
        val scale = (entry?.scale?.toFloat() ?: 1f) * baseScale
        // step is the arrow spacing and column the offset of the right column holding option,
        // accept and back.
        val step = 52 * scale
        val column = 2.4f * step
        val keys: List<Triple<ControlButton, Pair<Float, Float>, Float>> = listOf(
            Triple(up, 0f to -step, 48f),
            Triple(down, 0f to step, 48f),
            Triple(left, -step to 0f, 48f),
            Triple(right, step to 0f, 48f),
            Triple(phoneOption, column to -step, 46f),
            Triple(accept, column to 0f, 60f),
            Triple(back, column to step, 50f),
        )

        // Key frames around a centre x, y; each key is at least 44 dp.
        fun frames(x: Float, y: Float): List<Pair<ControlButton, RectF>> = keys.map { (button, offset, size) ->
            val half = maxOf(44 * density, size * scale) / 2
            button to RectF(
                offset.first + x - half, offset.second + y - half,
                offset.first + x + half, offset.second + y + half
            )
        }

        if (entry == null) {
            val obstacles = visible.filter { it !in phoneKeys }
                .map { RectF(it.frame).apply { inset(-6 * density, -6 * density) } }
            val phoneRect = gamePhoneRect()

            // Area of the keys lying outside the safe area or over other controls or the game phone.
            fun covered(placed: List<Pair<ControlButton, RectF>>): Float {
                var area = 0f
                for ((_, frame) in placed) {
                    // A key not wholly inside the safe area counts its whole area, so off-screen
                    // spots weigh heavily against mere overlaps.
                    if (!safe.contains(frame)) area += frame.width() * frame.height()
                    // Overlap with each obstacle and with the game phone is added too.
                    for (other in obstacles + phoneRect) {
                        val overlap = RectF()
                        if (overlap.setIntersect(frame, other)) area += overlap.width() * overlap.height()
                    }
                }
                return area
            }

            val padWidth = maxOf(44 * density, 48 * scale)
            val reach = column + maxOf(44 * density, 60 * scale) / 2
            val gap = 10 * scale
            // Right spot puts the left arrow just right of the phone; left spot puts the right
            // column's outer edge just left of it, gap 10 units.
            val rightX = phoneRect.right + gap + (padWidth / 2 + step)
            val leftX = phoneRect.left - gap - reach
            val rise = step * 1.5f
            val spots = listOf(
                rightX to phoneRect.centerY(),
                rightX to phoneRect.top + rise,
                leftX to phoneRect.centerY(),
                leftX to phoneRect.top + rise,
                leftX to phoneRect.bottom - rise,
            )
            // The first spot wins ties, and the search stops at the first spot that covers
            // nothing.
            var best = frames(spots[0].first, spots[0].second)
            var bestCovered = covered(best)
            for ((spotX, spotY) in spots.drop(1)) {
                if (bestCovered <= 0f) break
                val candidate = frames(spotX, spotY)
                val candidateCovered = covered(candidate)
                if (candidateCovered < bestCovered) {
                    best = candidate
                    bestCovered = candidateCovered
                }
            }
            for ((button, frame) in best) button.frame.set(frame)
            val crowded = bestCovered > 0f
            // The crowded notice is logged only when it turns on.
            if (crowded != phoneKeysCrowded) {
                phoneKeysCrowded = crowded
                if (crowded) hintsChanged("Touch layout: no free place for the phone's keys; the one that covers least")
            }
            return
        }
        // A saved handle position places the cluster centre, as fractions of the safe area.
        for ((button, frame) in frames(
            safe.left + entry.x.toFloat() * safe.width(),
            safe.top + entry.y.toFloat() * safe.height()
        )) button.frame.set(frame)
    }

    /**
     * Registers the finger as a button press, then special buttons replace the role or act at
     * once. Mod keys go down here for mod buttons.
     */
    private fun press(button: ControlButton, id: Int, x: Float, y: Float) {
        val now = now()
        haptic()
        button.pressed = true
        roles[id] = Role.Btn(button)
        setModKeys(button, true)
        when {
            // Opening the weapon wheel drops pending swipe travel and shows the cycle buttons.
            button === weapons -> {
                clearCameraTravel()
                roles[id] = Role.WeaponWheel(PointF(x, y), PointF(x, y))
                updateVisibility()
            }
            // Radio is a wheel only while driving; elsewhere it's a plain button.
            button === radio && controlContext.driving -> {
                clearCameraTravel()
                roles[id] = Role.RadioWheel(PointF(x, y), PointF(x, y), now)
            }
            // Special acts through a 0.13 s pulse of bits 1536.
            button === special -> pulse(1536, 0.13)
            button === switcher -> {
                clearCameraTravel()
                roles[id] = Role.CharacterWheel(PointF(x, y), PointF(x, y))
            }
            // Fire and drive-by keep the press and can also drag the camera.
            button === fire || button === driveBy -> {
                roles[id] = Role.FireLook(button)
                fireStartedAt = now
                lastFireTime = now
            }
            button === leftFire -> {
                roles[id] = Role.FireLook(button)
                lastFireTime = now
            }
            // Sprint is a toggle; padState taps it on a cycle.
            button === sprint -> sprintLatched = !sprintLatched
            // Aim toggles on each press, and its finger can also drag the camera.
            button === aim -> {
                aimToggled = !aimToggled
                aim.active = aimToggled
                roles[id] = Role.FireLook(button)
                updateVisibility()
            }
            // In an aircraft enter starts an exit hold instead of acting at once.
            button === enter && controlContext.flying -> exitHoldStart = now
            // Game phone out without dock: open the dock and mark the press so it doesn't close
            // the phone. Phone out with dock: cancel any request. No phone: open the dock and wait
            // for the game phone.
            button === phone -> {
                if (gamePhoneOut && !phoneDock) {
                    phoneDock = true
                    phoneOpensDock = true
                } else if (gamePhoneOut) {
                    phoneRequestedAt = null
                } else {
                    phoneDock = true
                    phoneRequestedAt = now
                }
                lastDockInput = now
                updateVisibility()
            }
            // Posted so the callbacks run after the touch event is handled.
            button === settings -> post { openSettings() }
            button === mods -> post { openMods() }
            button === vehicleWeapon && controlContext.flying -> Input.nextAircraftWeapon()
            button === roof -> pulse(8192, 0.8)
            button === hideHud -> hudHidden = !hudHidden
            button === driveAim && GameSettings.vehicleAimDuckToggle -> driveAimLatched = !driveAimLatched
            button === duck && GameSettings.vehicleAimDuckToggle -> duckLatched = !duckLatched
            // Arrow and select keys keep the dock alive.
            button in listOf(up, down, left, right, accept, back) -> lastDockInput = now
        }
        // Drag tracking starts at the press point for any camera-steering press.
        if (roles[id] is Role.FireLook) dragOrigins[id] = PointF(x, y) to PointF(x, y)
    }

    /** Queues a timed press of [buttons] lasting [duration] seconds. */
    private fun pulse(buttons: Int, duration: Double) {
        pulses.add(buttons to now() + duration)
    }

    private fun reloadModButtons() {
        // Mod buttons are rebuilt from the current list, named "mod." plus the id.
        modButtons = ModButton.all.map { ControlButton("mod." + it.id, it.icon, it.label) to it }
        allButtons = baseButtons + modButtons.map { it.first }
        updateVisibility()
    }

    /**
     * Without insets or a cutout the safe area is the whole view.
     */
    private fun safeArea(): RectF {
        val cutout = rootWindowInsets?.displayCutout
        return RectF(
            (cutout?.safeInsetLeft ?: 0).toFloat(),
            (cutout?.safeInsetTop ?: 0).toFloat(),
            width.toFloat() - (cutout?.safeInsetRight ?: 0),
            height.toFloat() - (cutout?.safeInsetBottom ?: 0))
    }

    /**
     * Mirrors touch state as mouse buttons and Shift in mouse-look mode. On foot, triggers over
     * 0.5 give values 2 and 1; in ground vehicles aiming gives 2 and drive-by adds 1 after 0.12 s.
     */
    private fun sendKeyboardMouseEquivalents(state: PadState) {
        var buttons = 0
        var shift = false
        if (experimentalMouseLookActive) {
            when (controlContext) {
                ControlContext.ON_FOOT -> {
                    if (state.leftTrigger > 0.5F) buttons = 2
                    if (state.rightTrigger > 0.5F) buttons = buttons or 1
                    shift = moveStick.sprinting || sprint.pressed || latchedSprinting
                }
                ControlContext.CAR,
                ControlContext.BOAT,
                ControlContext.BIKE,
                ControlContext.BICYCLE,
                ControlContext.SUB -> {
                    if (driveAim.pressed || driveAimLatched || driveBy.pressed) buttons = 2
                    val started = fireStartedAt
                    if (driveBy.pressed && started != null && now() - started > 0.12) buttons = buttons or 1
                }
                else -> {}
            }
        }
        // Sends every frame while any button value is set, and once more when all lift.
        if (buttons != mouseButtons || buttons != 0) Input.mouseInput(0, 0, buttons)
        mouseButtons = buttons
        // Shift goes out only on change.
        if (shift != shiftHeld) {
            shiftHeld = shift
            // Windows virtual-key codes for Shift and left Shift.
            Input.setKey(16, shift)
            Input.setKey(160, shift)
        }
    }

    private fun setModKeys(button: ControlButton, down: Boolean) {
        val mod = modButtons.firstOrNull { it.first === button }?.second ?: return
        // Keys are pressed in order and released in reverse order.
        for (key in if (down) mod.keys else mod.keys.reversed())
            // Each key is remapped for its mod before being sent.
            Input.asiSetKey(ModKeyRemap.pressed(mod.mod, key), down)
    }

    /**
     * Mission buttons to add to list; only with a prompt, help or script menu and no dock.
     */
    private fun shownMissionButtons(list: List<ControlButton>): List<ControlButton> {
        if (controlContext == ControlContext.MENU || phoneDock || !(promptActive || hints.helpShown || scriptMenu))
            return emptyList()
        // Mission inputs already reachable through a visible button.
        val covered = LinkedHashSet<Int>()
        if (accept in list) covered.add(223)
        if (back in list) covered.add(225)
        if (promptOption in list) covered.add(224)
        if (up in list) covered += listOf(232, 233, 234)
        if (enter in list) covered.add(75)
        // When both trigger ids (or both menu ids) are polled, the single both-triggers button
        // replaces LT and RT.
        val bothPolled =
            polledMission.containsAll(listOf(228, 229)) || polledMission.containsAll(listOf(207, 208))
        if (bothPolled) covered += listOf(228, 229)
        val asked = helpAsked
        // Help-only buttons show when help asks for them; others when any id was recently asked
        // and isn't already covered.
        val wanted: (MissionButton) -> Boolean = { m ->
            if (m.helpOnly) m.input in asked
            else m.inputs.any { it in recentMission && it !in covered }
        }
        return (if (bothPolled) listOf(bothTriggers) else emptyList()) +
            missionButtons.filter { wanted(it) && it.input !in covered }.map { it.button }
    }

    /**
     * On a larger screen with a safe area taller than 486 dp, controls sit in the bottom 466 dp
     * band.
     */
    private fun thumbArea(safe: RectF): RectF {
        val dock = 466 * density
        return if (phoneScreen || safe.height() <= dock + 20 * density) safe
        else RectF(safe.left, safe.bottom - dock, safe.right, safe.bottom)
    }

    /**
     * Converts pixel moves to dp before adding them to the pending travel.
     */
    private fun trackCameraSwipe(px: Float, py: Float, x: Float, y: Float) {
        // While a selection wheel is held, drags never move the camera.
        if (!swipeCameraEnabled || has(::isSelectionWheel)) return
        pendingCameraTravel.x += (x - px) / density
        pendingCameraTravel.y += (y - py) / density
    }

    /**
     * Marks visible buttons named by the help tokens as prompted and logs the list when it
     * changes.
     */
    private fun updatePromptGlow() {
        val help = hints.helpShown && !editing && GameSettings.highlightPromptedButtons
        val lit = LinkedHashSet<String>()
        if (help)
            for (t in helpTokens) promptButtons[t]?.let(lit::addAll)
        val labels = mutableListOf<String>()
        for (b in allButtons) {
            val on = b.name in lit && b in visible
            b.prompted = on
            if (on) labels.add(b.name)
        }
        val line =
            if (labels.isEmpty()) "none"
            else labels.joinToString(", ") + " (help names " + helpTokens.sorted().joinToString(", ") + ")"
        if (line != lastPromptLog) {
            lastPromptLog = line
            hintsChanged("Prompted buttons: $line")
        }
    }

    internal fun button(named: String): ControlButton? = allButtons.firstOrNull { it.name == named }

    internal fun editableButton(x: Float, y: Float): ControlButton? = buttonAt(x, y)

    /**
     * Aim toggle or any firing button; it picks the aim sensitivities.
     */
    val aiming: Boolean
        get() = aimToggled || fire.pressed || leftFire.pressed || driveBy.pressed

    /**
     * Mouse swipe mode with no selection wheel held; enables mouse button and Shift mirroring.
     */
    val experimentalMouseLookActive: Boolean
        get() = swipeCameraEnabled &&
            GameSettings.cameraTouchMode == GameSettings.CameraTouchMode.SWIPE_MOUSE &&
            !has(::isSelectionWheel)

    val flyingWithRightStick: Boolean
        get() = has { it is Role.PlaneStick }

    /**
     * Saved layouts and hiding are kept per group: pad, on foot, or any vehicle.
     */
    val layoutGroup: String
        get() = when {
            padScheme -> "pad"
            controlContext == ControlContext.ON_FOOT -> "foot"
            else -> "vehicle"
        }

    val modsButtonFrame: RectF?
        get() = if (mods in visible) mods.frame else null

    val showingPrompt: Boolean
        get() = promptActive

    /**
     * On foot in normal play with help asking for 218 or 219.
     */
    val tvCouch: Boolean
        get() = controlContext == ControlContext.ON_FOOT && !promptActive && !scriptMenu && !taxiRide &&
            helpAsked.any { it == 218 || it == 219 }

    /**
     * Clamps to the safe area and returns fractions: with safe x 100..2300, x 1200 gives 0.5 and x
     * 50 gives 0.
     */
    fun normalized(x: Float, y: Float): Pair<Double, Double> {
        val f = safeArea()
        return ((x.coerceIn(f.left, f.right) - f.left) / f.width()).toDouble() to
            ((y.coerceIn(f.top, f.bottom) - f.top) / f.height()).toDouble()
    }

    /**
     * The mod change listener is tied to attachment, so a detached view gets no change posts.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ModButton.changed.add(modButtonsChanged)
        reloadModButtons()
    }

    override fun onDetachedFromWindow() {
        ModButton.changed.remove(modButtonsChanged)
        super.onDetachedFromWindow()
    }

    /**
     * Sticks are painted before buttons; the highlight shows only for visible buttons. When the
     * painter reports animation, the next frame is scheduled.
     */
    override fun onDraw(canvas: Canvas) {
        for (stick in listOf(moveStick, lookStick, rightStick)) painter.stick(canvas, stick)
        val animating = painter.buttons(canvas, allButtons)
        highlighted?.takeIf { it in visible }?.let { painter.highlight(canvas, it) }
        if (animating) postInvalidateOnAnimation()
    }

    /**
     * Layout depends on size, so it reruns on every size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        layoutControls()
    }

    /**
     * While editing, returns false so touches go elsewhere. Each handled event ends by recording
     * positions and repainting.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (editing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val x = event.getX(index)
                val y = event.getY(index)
                // Controller-only: touches off buttons pass through. A first finger is refused
                // unless a role is still held; extra fingers are accepted.
                if (controllerOnly && buttonAt(x, y) == null)
                    return event.actionMasked != MotionEvent.ACTION_DOWN || roles.isNotEmpty()
                beginTouch(event.getPointerId(index), x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                endTouch(event.getPointerId(event.actionIndex))
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                val id = event.getPointerId(i)
                // Previous point: the oldest history sample, else the last recorded position, else
                // the current point (no movement).
                val px = if (event.historySize > 0) event.getHistoricalX(i, 0) else lastPos[id]?.x ?: event.getX(i)
                val py = if (event.historySize > 0) event.getHistoricalY(i, 0) else lastPos[id]?.y ?: event.getY(i)
                moveTouch(id, px, py, event.getX(i), event.getY(i))
            }
            // Cancel ends every pointer.
            MotionEvent.ACTION_CANCEL -> for (i in 0 until event.pointerCount) endTouch(event.getPointerId(i))
        }
        for (i in 0 until event.pointerCount) lastPos[event.getPointerId(i)] = PointF(event.getX(i), event.getY(i))
        invalidate()
        return true
    }

    /**
     * Ignored while a request is pending; sends a 0.12 s pulse of bit 2048.
     */
    fun openFullMap() {
        if (fullMapRequestedAt != null) return
        fullMapRequestedAt = now()
        pulse(2048, 0.12)
        hintsChanged("Minimap tapped: opening the full-screen map.")
    }

    /** Builds the pad state for one frame from the touch controls. */
    internal fun padState(elapsed: Double): PadState {
        val state = PadState()
        val now = now()
        flushCameraTravel()
        val settings = GameSettings

        // The look stick counts only while a finger holds the look role.
        val look =
            if (has { it is Role.Look }) PointF(lookStick.value.x, lookStick.value.y) else PointF(0f, 0f)
        // A drag steers the camera only if it reaches further than the look stick.
        for ((_, o) in dragOrigins) {
            // Drag in look-stick units with y flipped, capped at length 1: a 96 px drag left with
            // travel 48 gives (-2, 0), scaled to (-1, 0).
            var dx = (o.second.x - o.first.x) / lookStick.travel
            var dy = -(o.second.y - o.first.y) / lookStick.travel
            val m = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (m > 1f) {
                dx /= m
                dy /= m
            }
            if (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() >
                Math.hypot(look.x.toDouble(), look.y.toDouble()).toFloat()
            ) {
                look.x = dx
                look.y = dy
            }
        }
        // With the swipe camera on, the right stick stays zero and the camera moves through
        // flushCameraTravel instead.
        if (!swipeCameraEnabled) {
            val gain = if (aimToggled) settings.aimSensitivity else settings.lookSensitivity
            val (rx, ry) = cameraStick(look.x, look.y, gain.toFloat())
            state.rightX = rx
            state.rightY = ry
        }

        // Move stick length, used for sprinting and the weapon wheel fallback.
        val moveMag = Math.hypot(moveStick.value.x.toDouble(), moveStick.value.y.toDouble()).toFloat()
        var b = 0
        when (controlContext) {

            ControlContext.ON_FOOT -> {
                state.leftX = moveStick.value.x
                state.leftY = moveStick.value.y

                if (sprint.pressed) b = b or 0x40

                // Sprint taps: on for part of each 0.3 s cycle.
                fun sprintTapOn(): Boolean {
                    sprintClock += elapsed
                    // At clock 0.1 it is on, at 0.2 off, at 0.35 (0.05 into the next cycle) on
                    // again.
                    return sprintClock % 0.3 < 0.13
                }

                // With the sprint button setting on, only a latched sprint taps.
                val padSprint = settings.sprintButton
                val driverDraggingPhone = gamePhoneOut || phoneDock
                latchedSprinting = false
                when {
                    // Latched sprint runs while the stick passes 0.2 with no prompt or phone;
                    // moveStick.sprinting is set only without the sprint button setting.
                    sprintLatched && !promptActive && !driverDraggingPhone && moveMag > 0.2f -> {
                        if (sprintTapOn()) b = b or 0x40
                        moveStick.sprinting = !padSprint
                        latchedSprinting = true
                    }
                    // These cases never auto-sprint and reset the timer.
                    padSprint || driverDraggingPhone || !(moveMag > 0.92f) || promptActive -> {
                        sprintSince = null
                        sprintClock = 0.0
                        moveStick.sprinting = false
                    }
                    else -> {
                        // Full stick deflection held for a moment starts sprinting.
                        if (sprintSince == null) {
                            sprintSince = now
                            sprintClock = 0.0
                        }
                        if (now - (sprintSince ?: now) > 0.25) {
                            if (sprintTapOn()) b = b or 0x40
                            moveStick.sprinting = true
                        }
                    }
                }

                val shoot = fire.pressed || leftFire.pressed
                if (shoot) lastFireTime = now
                // Sprinting drops a toggled aim.
                if (aimToggled && moveStick.sprinting) {
                    aimToggled = false
                    aim.active = false
                    updateVisibility()
                }
                val fireAlsoAims = settings.fireAlsoAims
                // A toggled aim holds the left trigger; so does firing when fire also aims.
                if (aimToggled || shoot && fireAlsoAims) state.leftTrigger = 1f
                if (shoot) {
                    // When fire also aims, the trigger is delayed so the aim lands first.
                    val bounce = if (!aimToggled && fireAlsoAims && fire.pressed) 0.09 else 0.0
                    // Left fire skips the delay; with fireStartedAt unset the delay counts from 0,
                    // so it passes at once.
                    if (now - (fireStartedAt ?: 0.0) >= bounce || leftFire.pressed) {
                        state.rightTrigger = 1f
                    }
                }

                // On-foot button bits; interact, talk, flashlight and weaponNext all set 0x2000.
                if (jump.pressed) b = b or 0x80
                if (enter.pressed) b = b or 0x10
                if (reload.pressed) b = b or 0x20
                if (cover.pressed) b = b or 0x8
                if (crouch.pressed) b = b or 0x200
                if (interact.pressed || talk.pressed || flashlight.pressed)
                    b = b or 0x2000
                if (zoomIn.pressed) b = b or 0x1000
                if (zoomOut.pressed) b = b or 0x4000
                if (weaponPrev.pressed) b = b or 0x8000
                if (weaponNext.pressed) b = b or 0x2000

                // Weapon wheel: the drag direction selects a slot.
                for (role in roles.values) if (role is Role.WeaponWheel) {
                    // Holding the wheel sets 0x4; a drag over 24 dp gives a unit direction with y
                    // flipped, and shorter drags give zero.
                    b = b or 0x4
                    val dx = role.current.x - role.start.x
                    val dy = role.current.y - role.start.y
                    val magnitude = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    state.rightX = if (magnitude > 24f * density) dx / magnitude else 0f
                    state.rightY = if (magnitude > 24f * density) -dy / magnitude else 0f
                    // Inside the dead zone the move stick selects instead.
                    if (magnitude <= 24f * density && has(::isStick) &&
                        moveMag > 0.35f
                    ) {
                        // Fallback: the move stick direction selects, and walking and sprint are
                        // cancelled so the player stays put.
                        state.rightX = moveStick.value.x / moveMag
                        state.rightY = moveStick.value.y / moveMag
                        state.leftX = 0f
                        state.leftY = 0f
                        b = b and 0x40.inv()
                        moveStick.sprinting = false
                        sprintSince = null
                    }
                }
                // A touched point on the wheel selects by its direction from the screen centre.
                if (has { it is Role.WeaponWheel }) for (role in roles.values)
                    // Applied after the drag, so a wheel-point finger overrides the drag
                    // direction.
                    if (role is Role.WheelPoint) {
                        val dx = role.point.x - width / 2f
                        val dy = role.point.y - height / 2f
                        val m = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                        if (m > 0f) {
                            state.rightX = dx / m
                            state.rightY = -dy / m
                        }
                    }
            }

            ControlContext.CAR, ControlContext.BOAT, ControlContext.BIKE, ControlContext.BICYCLE, ControlContext.SUB -> {
                // Steering buttons give -1, 0 or 1; otherwise the stick x.
                val steering =
                    if (settings.steeringButtons) {
                        (if (steerRight.pressed) 1f else 0f) -
                            (if (steerLeft.pressed) 1f else 0f)
                    } else {
                        moveStick.value.x
                    }
                // The curve keeps the sign: 0.5 becomes 0.5^1.3 ≈ 0.406.
                state.leftX = abs(steering).pow(1.3f) * Math.signum(steering)
                var leanStick = moveStick.value.y
                // Dead zone on the vertical axis, except on bikes.
                if (controlContext != ControlContext.BIKE && controlContext != ControlContext.BICYCLE) {
                    // Example: 0.675 becomes (0.675 - 0.35) / 0.65 = 0.5; values under 0.35 become
                    // 0.
                    leanStick = if (abs(leanStick) < 0.35f) 0f
                    else (abs(leanStick) - 0.35f) / 0.65f * Math.signum(leanStick)
                }
                state.leftY = leanStick

                if (controlContext == ControlContext.BICYCLE) {
                    // Pedalling: gas taps the pedal bit on a 0.3 s cycle.
                    if (gas.pressed) {
                        pedalClock += elapsed
                        // Gas held on a bicycle taps 0x40 on for 0.15 s of every 0.3 s.
                        if (pedalClock % 0.3 < 0.15) b = b or 0x40
                    } else {
                        pedalClock = 0.0
                    }
                    if (brake.pressed) state.leftTrigger = 1f
                    if (handbrake.pressed) state.rightTrigger = 1f
                    if (bikeJump.pressed) b = b or 0x8
                } else {
                    if (gas.pressed) state.rightTrigger = 1f
                    if (brake.pressed) state.leftTrigger = 1f
                    if (handbrake.pressed) b = b or 0x8
                }
                if (driveBy.pressed) {
                    b = b or 0x4
                    // Drive-by holds 0x4 at once and adds 0x8 after 0.12 s.
                    if (now - (fireStartedAt ?: now) > 0.12) b = b or 0x8
                }
                if (enter.pressed) b = b or 0x10
                if (driveAim.pressed || driveAimLatched) b = b or 0x4
                if ((duck.pressed || duckLatched) && controlContext != ControlContext.BICYCLE)
                    b = b or 0x40
                if (interact.pressed) b = b or 0x2000
                if (horn.pressed) b = b or 0x200
                if (lookBack.pressed) b = b or 0x400
                // Vehicle weapon, trailer detach and next song act once per press, on the rising
                // edge.
                if (vehicleWeapon.pressed && !vehicleWeaponWasPressed) pulse(128, 0.1)
                vehicleWeaponWasPressed = vehicleWeapon.pressed
                if (dive.pressed) b = b or 0x40 // submarine dive
                if (surface.pressed) b = b or 0x80 // submarine surface
                if (lights.pressed) b = b or 0x2000
                if (detachTrailer.pressed && !detachTrailerWasPressed)
                    pulse(8192, 1.5)
                detachTrailerWasPressed = detachTrailer.pressed
                if (nextSong.pressed && !nextSongWasPressed) Input.selfRadioNext()
                nextSongWasPressed = nextSong.pressed
                if (towHook.pressed) b = b or 0x2000
                // Tow arm and lean override the vertical axis; lean is applied last, so it wins
                // over the tow arm.
                if (towArmUp.pressed)
                    state.leftY = 1f
                else if (towArmDown.pressed)
                    state.leftY = -1f
                if (leanBack.pressed)
                    state.leftY = -1f
                else if (leanForward.pressed)
                    state.leftY = 1f
                if (detonate.pressed) b = b or 0x8000
                // Radio wheel: after a short hold, the direction from the screen centre picks a station.
                for (role in roles.values) if (role is Role.RadioWheel) {
                    // Before 0.25 s the wheel isn't opened, so a tap can stay a tap.
                    if (now - role.since < 0.25) continue
                    b = b or 0x8000
                    val cx = role.current.x - width / 2f
                    val cy = role.current.y - height / 2f
                    val mag = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
                    // Direction from the view centre beyond 40 dp, else (0, 0); both sticks are
                    // zeroed while the wheel is up.
                    radioDirection = if (mag > 40f * density) cx / mag to -cy / mag else 0f to 0f
                    state.rightX = 0f
                    state.rightY = 0f
                    state.leftX = 0f
                    state.leftY = 0f
                }
            }

            ControlContext.HELI, ControlContext.PLANE -> {
                state.leftX = moveStick.value.x
                state.leftY = moveStick.value.y
                // Throttle and yaw buttons; the plane stick block below overwrites the triggers.
                if (throttleUp.pressed) state.rightTrigger = 1f
                if (throttleDown.pressed) state.leftTrigger = 1f
                if (yawLeft.pressed) b = b or 0x4
                if (yawRight.pressed) b = b or 0x8
                // Plane stick: throttle from planeThrottle, yaw from the right stick.
                if (planeStickEnabled) {
                    var yaw = 0f
                    // planeThrottle 0.5 gives right trigger 0.5 and left 0; -0.3 gives left 0.3.
                    state.rightTrigger = Math.max(0f, planeThrottle)
                    state.leftTrigger = Math.max(0f, -planeThrottle)
                    // Yaw past 0.35 either way sets the yaw bit; the stick's own axes are not
                    // sent.
                    if (rightStick.value.x < -0.35f) yaw -= 1f
                    if (rightStick.value.x > 0.35f) yaw += 1f
                    if (yaw < 0f) b = b or 0x4
                    if (yaw > 0f) b = b or 0x8
                    state.rightX = 0f
                    state.rightY = 0f
                }
                if (airFire.pressed) b = b or 0x40
                if (gear.pressed) b = b or 0x200
                if (towHook.pressed) b = b or 0x2000
                if (interact.pressed) b = b or 0x2000
                // Exit needs a hold; the enter button shows the progress.
                exitHoldStart?.let { start ->
                    val frac = ((now - start) / 0.4).toFloat()
                    // Progress keeps growing past 1; the exit bit holds from 0.4 s until release.
                    enter.progress = frac
                    if (frac >= 1f) b = b or 0x10
                }
            }

            ControlContext.MENU -> {
                state.leftX = moveStick.value.x
                state.leftY = moveStick.value.y
            }
        }
        // Character wheel: the drag direction selects a character.
        for (role in roles.values) if (role is Role.CharacterWheel) {
            b = b or 0x4000
            val cx = role.current.x - role.start.x
            val cy = role.current.y - role.start.y
            val mag = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
            state.rightX = if (mag > 24f * density) cx / mag else 0f
            state.rightY = if (mag > 24f * density) -cy / mag else 0f
        }
        if (camera.pressed) b = b or 0x100
        if (pause.pressed) b = b or 0x800

        advanceFullMap(now)

        // A dock opened without the game phone: holding phone sends 0x1000.
        if (phone.pressed && phoneDock && !gamePhoneOut) b = b or 0x1000

        if (!phone.pressed) phoneOpensDock = false
        // Phone held over an out phone sends 0x20, unless this press just opened the dock.
        if (phone.pressed && gamePhoneOut && !phoneOpensDock) b = b or 0x20
        // Arrows: tvCouch maps them to the left stick, taxi maps up and down to bits and left and
        // right to the stick, otherwise all four are bits.
        if (tvCouch) {
            if (left.pressed) state.leftX = -1f else if (right.pressed) state.leftX = 1f
            if (up.pressed) state.leftY = 1f else if (down.pressed) state.leftY = -1f
        } else if (taxiRide) {
            if (up.pressed) b = b or 0x1000
            if (down.pressed) b = b or 0x4000
            if (left.pressed) state.leftX = -1f
            if (right.pressed) state.leftX = 1f
        } else {
            if (up.pressed) b = b or 0x1000
            if (down.pressed) b = b or 0x4000
            if (left.pressed) b = b or 0x8000
            if (right.pressed) b = b or 0x2000
        }
        if (accept.pressed) b = b or 0x40
        if (back.pressed) b = b or 0x20
        if (promptActive) {
            // Reports the pressed prompt buttons whenever the set changes.
            val pressedNow = listOf(accept, back, promptOption)
                .filter { it.pressed }
                .map { it.name }
            if (pressedNow != promptButtonsDown) {
                promptButtonsDown = pressedNow
                if (pressedNow.isNotEmpty())
                    hintsChanged("Prompt: pressed " + pressedNow.joinToString(", "))
            }
        }
        if (phoneOption.pressed) b = b or 0x80
        if (taxiHurry.pressed) b = b or 0x80
        if (taxiStop.pressed) b = b or 0x20
        if (tabLeft.pressed) b = b or 0x4
        if (tabRight.pressed) b = b or 0x8
        if (promptOption.pressed) b = b or 0x80

        // Mission trigger buttons latch only while input 220 or 221 is polled.
        val triggersPolled = polledMission.any { it == 220 || it == 221 }
        for (m in missionButtons) if (m.trigger != 0) {
            val down = m.button.pressed
            val reading = m.input in polledMission ||
                (m.menuInput?.let { it in polledMission } ?: false)
            // A rising edge latches an unlatched trigger or lets go of a latched one.
            if (triggersPolled && down && m.input !in triggerWasPressed) {
                val released = latchedTriggers.remove(m.input)
                if (!released) latchedTriggers += m.input
                hintsChanged(
                    "Mission button " + m.button.name + " " +
                        (if (!released) "held (tap again to let go)" else "let go")
                )
            }
            if (down) triggerWasPressed += m.input else triggerWasPressed -= m.input
            // Latches drop once the trigger input is no longer read or 220/221 stops being polled.
            if (!triggersPolled || !reading) latchedTriggers -= m.input
            m.button.active = m.input in latchedTriggers
            // Trigger 1 drives the left trigger, anything else the right.
            if (m.input in latchedTriggers || down) {
                if (m.trigger == 1) state.leftTrigger = 1f else state.rightTrigger = 1f
            }
        }
        // Mission pad bits go out while pressed.
        for (m in missionButtons) if (m.button.pressed) m.pad?.let { b = b or it }
        // Both-triggers toggle.
        if (bothTriggers.pressed && !bothTriggersWasPressed) {
            bothTriggersHeld = !bothTriggersHeld
            bothTriggers.active = bothTriggersHeld
        }
        bothTriggersWasPressed = bothTriggers.pressed
        // The toggle is dropped once neither trigger pair is polled.
        if (!polledMission.containsAll(listOf(228, 229)) &&
            !polledMission.containsAll(listOf(207, 208)) && bothTriggersHeld
        ) {
            bothTriggersHeld = false
            bothTriggers.active = false
        }

        if (bothTriggersHeld) {
            state.leftTrigger = 1f
            state.rightTrigger = 1f
        }

        // The dock closes when the requested phone doesn't come up, or after long inactivity.
        if (phoneDock && !gamePhoneOut) {
            val requested = phoneRequestedAt
            // A requested phone not out after 2.5 s closes the dock; a dock without a pending
            // request closes after 20 s idle.
            if (requested != null && now - requested > 2.5) {
                phoneDock = false
                phoneRequestedAt = null
                updateVisibility()
            } else if (requested == null && now - lastDockInput > 20.0) {
                phoneDock = false
                updateVisibility()
            }
        }
        if (controlContext == ControlContext.ON_FOOT && detonate.pressed)
            b = b or 0x8000

        // Sent every frame; the flag is true only while the radio wheel is held past its delay.
        Input.setRadioWheelDirection(radioDirection?.first ?: 0f, radioDirection?.second ?: 0f, radioDirection != null)
        radioDirection = null

        // Expired pulses go; the rest add their buttons.
        pulses.removeAll { it.second <= now }

        for (p in pulses) {
            b = b or p.first
        }
        // Every press is sent for at least minimumPress.
        var sent = b
        // A bit pressed at t and released at t+0.03 keeps being sent until t+0.07; only the 16 low
        // bits are stretched.
        for (bit in 0 until 16) {
            val mask = 1 shl bit
            val edge = b and mask != 0 && lastHeld and mask == 0
            if (edge) pressedAt[mask] = now
            if (b and mask == 0) {
                val start = pressedAt[mask]
                if (start != null && now - start < minimumPress) sent = sent or mask
            }
        }
        // The stretched mask is sent, but edges are found from the unstretched one.
        lastHeld = b
        state.buttons = sent
        sendKeyboardMouseEquivalents(state)
        invalidate()
        return state
    }

    /**
     * Releases every finger's role, latched toggles and mouse and Shift, so nothing stays pressed.
     * keepSticks leaves stick fingers as they are; keepStickFinger swaps them between steer and
     * move.
     */
    fun reset(publish: Boolean = false, keepStickFinger: Boolean = false, keepSticks: Boolean = false) {
        clearCameraTravel()
        if (mouseButtons != 0) {
            mouseButtons = 0
            Input.mouseInput(0, 0, 0)
        }
        if (shiftHeld) {
            shiftHeld = false
            // release the held shift keys
            Input.setKey(16, false)
            Input.setKey(160, false)
        }
        rightStick.end()
        planeThrottle = 0f
        // Iterates a copy because entries are removed inside the loop.
        for ((finger, role) in roles.toMap()) {
            when (role) {
                is Role.MoveStick, is Role.Steer -> if (keepSticks) continue else if (keepStickFinger) {
                    // controlContext still holds the previous context here, because updateContext resets
                    // before assigning the new one. A finger that was steering while driving
                    // becomes a move stick, and the reverse.
                    roles[finger] = if (controlContext.driving) Role.MoveStick else Role.Steer
                    continue
                } else {
                    moveStick.end()
                }

                is Role.PlaneStick -> {
                    rightStick.end()
                }

                is Role.Btn -> {
                    role.button.pressed = false
                    setModKeys(role.button, false)
                }

                is Role.FireLook -> role.button.pressed = false
                is Role.RadioWheel -> radio.pressed = false
                is Role.WeaponWheel -> weapons.pressed = false
                is Role.CharacterWheel -> switcher.pressed = false
                is Role.Look -> lookStick.end()
                is Role.WheelPoint -> {}
            }
            roles.remove(finger)
        }
        // Toggles and timers are cleared even for kept stick fingers.
        aimToggled = false
        aim.active = false
        driveAimLatched = false
        duckLatched = false
        fireStartedAt = null
        exitHoldStart = null
        enter.progress = 0f
        sprintSince = null
        moveStick.sprinting = false
        sprintLatched = false
        dragOrigins.clear()
        invalidate()
    }

    /**
     * A new context resets touches before it is assigned, since reset reads the old one.
     */
    fun updateContext(vehicle: Int, pauseMenu: Boolean) {
        val newContext = ControlContext.of(vehicle, pauseMenu)
        if (newContext == controlContext) return
        // A stick finger survives a switch between on foot and a ground vehicle: ON_FOOT to CAR
        // turns its MoveStick into Steer.
        reset(false, keepStickFinger = !newContext.flying && newContext != ControlContext.MENU && newContext.driving != controlContext.driving)
        controlContext = newContext
        // The dock stays open across contexts only while the game phone is out, and never in the
        // menu.
        if (newContext == ControlContext.MENU || !gamePhoneOut) phoneDock = false
        updateVisibility()
    }

    /**
     * Reads a status bit field: bit 0x20 drives gamePaused and 0x02 gamePhoneOut; changes update
     * the layout.
     */
    fun updateGameState(status: Int) {
        val now = now()
        val pauseBit = status and 0x20 != 0
        if (pauseBit != gamePaused) {
            gamePaused = pauseBit
            updateVisibility()
        }
        val phoneOut = status and 0x02 != 0
        if (phoneOut != gamePhoneOut) {
            gamePhoneOut = phoneOut
            val wasDockPadOn = phoneDock
            if (phoneOut) {
                phoneRequestedAt = null
                lastDockInput = now
            } else if (wasDockPadOn) {
                phoneDock = false
            }
            // When the dock changes with the phone, buttons are released but sticks are kept.
            if (controlContext != ControlContext.MENU && phoneDock != wasDockPadOn) reset(false, keepSticks = true)
            hintsChanged(
                "Touch layout: phone ${if (phoneOut) "out" else "away"}, dock ${
                    if (phoneDock) "open" else "closed"
                }"
            )
            updateVisibility()
        }
        val promptByControl = pauseBit && controlContext != ControlContext.MENU
        // A prompt needs bit 0x10 clear and one of: 0x01 without 0x04, 0x08, or pause outside the
        // menu.
        val controlPrompt = status and 0x10 == 0 && ((status and 0x01 != 0 && status and 0x04 == 0) ||
                status and 0x08 != 0 || promptByControl)
        val promptSinceValue = if (controlPrompt) promptSince ?: now else null
        promptSince = promptSinceValue
        // a prompt only counts once it has been up for a moment
        val prompt = controlPrompt && now - (promptSinceValue ?: now) > 0.6
        if (prompt != promptActive) {
            promptActive = prompt
            hintsChanged("Touch layout: ${
                if (prompt) "prompt (Accept/Back)" else "play"
            }")
            reset(publish = false)
            updateVisibility()
            promptInputsLogged = null
            promptInputsLate = false
        }
        val since = promptSince
        // The scan runs 3 s into a prompt, once more at 10 s, then stops until the next prompt.
        if (promptActive && since != null && now - since > (if (promptInputsLogged == null) 3.0 else 10.0) && !promptInputsLate) {
            // Checks ids 0..359 for a read within a 1500 window.
            val read = (0 until 360).filter { Input.inputReadWithin(it, 1500.0) }.joinToString(",")
            if (read != promptInputsLogged) {
                hintsChanged("Prompt: scripts read inputs ${read.ifEmpty { "none" }}")
            }
            if (promptInputsLogged != null) promptInputsLate = true
            promptInputsLogged = read
        }
    }

    /**
     * Logs a summary when the first raw word, vehicle model, ped model or help hash changes, and
     * only then recomputes visibility.
     */
    internal fun updateHints(next: ControlHints) {
        val changed = next.raw[0] != hints.raw[0] || next.vehicleModel != hints.vehicleModel || next.pedModel != hints.pedModel || next.helpHash != hints.helpHash
        if (changed) hintsChanged(
            "Control hints: special ${
                if (!next.specialShown) "none"
                else if (next.specialActive) "active"
                else if (next.specialReady) "ready" else "charging"
            } ${(next.specialFill * 100).toInt()
            }%, detonate ${next.canDetonate
            }, help ${if (next.helpShown) if (next.helpContext) "asks for interact" else "shown" else "none"
            }${
                if (next.contextPrompt) ", context prompt waiting" else ""
            }, radio wheel ${if (next.radioWheelOpen) "open" else "closed"
            }, vehicle model 0x${Integer.toHexString(next.vehicleModel)
            }")
        // Help text is reread only on a new help hash; a zero hash clears the tokens.
        if (next.helpHash != hints.helpHash) helpTokens = if (next.helpHash != 0) Input.readHelpText()?.let { inputTokens(it) } ?: emptySet() else emptySet()
        hints = next
        special.active = next.specialActive
        // Charge progress shows only while the ability isn't active.
        special.progress = if (next.specialActive) 0f else next.specialFill
        if (changed) updateVisibility()
    }

    /**
     * Takes read and polled lookups by input id, builds polledMission, recentMission,
     * frontendScreen and menuPolled, and recomputes visibility only when one changes.
     */
    fun updateMissionInputs(read: (Int) -> Boolean, polled: (Int) -> Boolean) {
        val now = now()
        val missionInputs = missionButtons.flatMap { it.inputs }.toSet()
        // Extra ids checked beyond the mission buttons' own.
        val axes = missionInputs + listOf(218, 219, 220, 221, 187, 188, 189, 190, 19, 39)
        val polledInputs = axes.filter(polled).toSet() + helpAsked
        // Frontend screen: 187 and 188 both read without the phone out, for at least 0.6 s.
        val frontend = read(187) && read(188) && !gamePhoneOut
        val frontendSinceValue = if (frontend) frontendSince ?: now else null
        frontendSince = frontendSinceValue
        val onFrontend = frontend && now - (frontendSinceValue ?: now) >= 0.6
        if (helpAsksRightStick != rightStickWasAsked) {
            val rightStickAsked = helpAsksRightStick
            rightStickWasAsked = rightStickAsked
            hintsChanged("Touch layout: the right side is " + if (rightStickAsked) "the right stick (the help asks for it)" else "the camera again")
        }
        // Ask times refresh only while a prompt, help or script menu is up; otherwise all are
        // forgotten.
        if (controlContext != ControlContext.MENU && !phoneDock && (promptActive || hints.helpShown || scriptMenu)) {
            for (input in (polledInputs intersect missionInputs)) missionAskedAt[input] = now
        } else {
            missionAskedAt.clear()
        }
        val recentAsked = missionAskedAt.filterValues { now - it < missionButtonHold }
        // Pressed mission buttons stay recent, so a held button doesn't vanish under the finger.
        val recent = recentAsked.keys + missionButtons.filter { it.button.pressed }.map(MissionButton::input)
        if (polledInputs.containsAll(listOf(187, 188))) menuPolledAt = now
        // menuNow stays true 0.8 s after the pair was last polled.
        val menuNow = now - menuPolledAt < 0.8
        if (polledInputs != polledMission || recent != recentMission || onFrontend != frontendScreen || menuNow != menuPolled) {
            // scriptMenu before the update, to log only when it flips.
            val shown = scriptMenu
            polledMission = polledInputs
            recentMission = recent
            frontendScreen = onFrontend
            menuPolled = menuNow
            updateVisibility()
            if (scriptMenu != shown) hintsChanged(
                "Touch layout: script menu ${
                    if (scriptMenu) "on" else "off"
                } (inputs ${
                    polledInputs.sorted().joinToString(",")
                }${if (onFrontend) "; a script screen reads the frontend D-pad" else ""
                })"
            )
        }
    }

    /**
     * Recomputes visible buttons, derived flags, icons and alpha, then lays out and repaints.
     */
    fun updateVisibility() {
        // If the player hid the HUD toggle itself, the HUD is shown again; setting hudHidden
        // reruns this method through its setter, so the return skips duplicate work.
        if (hudHidden && !editing && hiddenByPlayer(hideHud) && controlContext != ControlContext.MENU) {
            hudHidden = false
            return
        }
        // Tears down a plane stick whenever it isn't in use.
        if (!planeStickEnabled) {
            rightStick.end()
            planeThrottle = 0f
            roles.entries.removeAll { it.value is Role.PlaneStick }
        }
        // Player-hidden buttons drop out except while editing.
        visible = computeVisible().filter { editing || !hiddenByPlayer(it) }
        // Only the HUD toggle is left on screen, so the engine's HUD is hidden too.
        val hideEngineHud = hudHidden && visible.size == 1 && visible[0] === hideHud && !controllerOnly
        if (hideEngineHud != engineHUDHidden) {
            engineHUDHidden = hideEngineHud
            Input.setHUDHidden(hideEngineHud)
        }
        hideHud.icon = if (hudHidden) "show_hud" else "hide_hud"
        hideHud.label = tr(if (hudHidden) "Show HUD" else "Hide HUD")
        val vehicleAimDuckToggle = GameSettings.vehicleAimDuckToggle
        // Latches clear when the toggle setting is off or the button isn't shown.
        if (driveAimLatched && (!vehicleAimDuckToggle || driveAim !in visible)) {
            driveAimLatched = false
        }
        if (duckLatched && (!vehicleAimDuckToggle || duck !in visible)) {
            duckLatched = false
        }
        val showLetters = phoneDock && gamePhoneOut
        if (showLetters != dockShowsLetters) {
            dockShowsLetters = showLetters
            accept.icon = if (showLetters) "script_a" else "accept"
            back.icon = if (showLetters) "script_b" else "back"
            phoneOption.icon = if (showLetters) "script_x" else "phone_option"
        }
        val missionLog = missionButtons.filter { it.button in visible }.joinToString(", ") { it.button.name }
        if (missionLog != lastMissionLog) {
            lastMissionLog = missionLog
            hintsChanged("Mission buttons: ${missionLog.ifEmpty { "none" }}")
        }
        val opacity = GameSettings.controlOpacity.toFloat()
        for (button in allButtons) {
            val shown = button in visible
            var alpha = if (shown) {
                // Fire and gas are 0.1 more opaque, capped at 1; buttons not shown fade to 0.
                if (button !== fire && button !== gas) opacity else min(1f, 0.1f + opacity)
            } else {
                0f
            }
            // While editing, player-hidden buttons show at 0.3 alpha.
            if (editing && shown && hiddenByPlayer(button)) {
                alpha = 0.3f
            }
            button.targetAlpha = alpha
        }
        enter.label = tr(
            when {
                controlContext == ControlContext.ON_FOOT -> "Enter vehicle"
                controlContext.flying -> "Hold to exit aircraft"
                else -> "Exit vehicle"
            }
        )
        gas.icon = if (controlContext == ControlContext.BICYCLE) "pedal" else "gas"
        // Glow and layout run last, since both read the new visible list.
        updatePromptGlow()
        layoutControls()
        invalidate()
    }
}
