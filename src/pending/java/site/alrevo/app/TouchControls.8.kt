package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class TouchControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        /** Maps a look-stick deflection to a camera stick value with a dead zone and a response curve. */
        fun cameraStick(x: Float, y: Float, speed: Float): Pair<Float, Float> {
            val magnitude = hypot(x, y)
            if (magnitude <= 0.08f) return 0f to 0f
            // The part past the 0.08 dead zone is rescaled to 0..1, scaled by the speed (never
            // below 0.3), capped at 1, curved by 1.4, then mapped into 0.24..1. With magnitude
            // 0.54 and speed 1: 0.46 / 0.92 = 0.5, 0.5^1.4 ≈ 0.379, 0.379 * 0.76 + 0.24 ≈ 0.53.
            val response = min(1f, (magnitude - 0.08f) / 0.92f * max(0.3f, speed)).pow(1.4f) * 0.76f + 0.24f
            // The direction is kept and only the length is replaced. magnitude is above 0.08 here,
            // so the division is defined.
            return x / magnitude * response to y / magnitude * response
        }

        /** Maps a swipe velocity to a look axis value with a dead zone and a response curve. */
        fun lookAxis(velocity: Float): Float {
            val speed = abs(velocity)
            if (speed <= 4f) return 0f
            // Speeds from 320 up saturate at 1, and any speed past the dead zone gives at least
            // 0.24. For velocity -80: 80 / 320 = 0.25, 0.25^0.75 ≈ 0.354, 0.354 * 0.76 + 0.24 ≈
            // 0.51, so the result is -0.51.
            return (min(1f, speed / 320f).pow(0.75f) * 0.76f + 0.24f) * Math.signum(velocity)
        }
    }

    private var hintsChanged: (String) -> Unit = {}

    private var context2: ControlContext = ControlContext.ON_FOOT

    private var promptActive = false

    // Touch state.
    private val d = resources.displayMetrics.density
    private val roles = hashMapOf<Int, Role>()
    private val moveStick = FloatingStick()
    private val rightStick = FloatingStick()
    private val lookStick = FloatingStick()
    /**
     * Each entry holds the start point, then the current point.
     */
    private val dragOrigins = hashMapOf<Int, Pair<PointF, PointF>>()
    /**
     * Each entry holds a button mask and the time until which it is added.
     */
    private val pulses = mutableListOf<Pair<Int, Double>>() // buttons, until-time

    private var aimToggled = false

    private var sprintLatched = false
    private var sprintSince: Double? = null
    private var sprintClock = 0.0 // flash pacing

    private var duckLatched = false

    private var bothTriggersHeld = false
    private var bothTriggersWasPressed = false
    private var driveAimLatched = false
    private var vehicleWeaponWasPressed = false
    private var detachTrailerWasPressed = false
    private var nextSongWasPressed = false

    private var fireStartedAt: Double? = null
    private var lastFireTime = 0.0

    private var pedalClock = 0.0
    private var radioDirection: Pair<Float, Float>? = null
    private var planeThrottle = 0f // stick-as-throttle

    // Whether the game's phone is out.
    private var gamePhoneOut = false

    private var phoneDock = false

    private var exitHoldStart: Double? = null

    private var latchedSprinting = false
    private var lastDockInput = 0.0

    // Time the dock was requested, for its timeout.
    private var phoneRequestedAt: Double? = null

    private var phoneOpensDock = false

    private var lastHeld = 0
    /**
     * Keys are single-bit masks. Values are the time of the last rising edge.
     */
    private val pressedAt = hashMapOf<Int, Double>()

    private val minimumPress: Double

    // Buttons.
    private val fire: ControlButton
    private val aim: ControlButton
    private val leftFire: ControlButton
    private val jump: ControlButton
    private val sprint: ControlButton
    private val enter: ControlButton
    private val reload: ControlButton
    private val cover: ControlButton
    private val crouch: ControlButton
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
    private val lights: ControlButton

    // Pad-only controls (game menu / prompts).
    private val up: ControlButton
    private val down: ControlButton
    private val left: ControlButton
    private val right: ControlButton
    private val accept: ControlButton
    private val back: ControlButton

    private val phoneOption: ControlButton

    private val taxiHurry: ControlButton
    private val taxiStop: ControlButton

    private val promptOption: ControlButton
    private val bothTriggers: ControlButton
    private val tabLeft: ControlButton
    private val tabRight: ControlButton

    private val missionButtons: List<MissionButton>
    private var polledMission = setOf<Int>()
    private val latchedTriggers = mutableSetOf<Int>() // latched trigger inputs
    private val triggerWasPressed = mutableSetOf<Int>()
    private var promptButtonsDown: List<String>? = null

    /** Builds the pad state for one frame from the touch controls. */
    fun padState(elapsed: Double): PadState {
        val state = PadState()
        val now = now()
        flushCameraTravel()
        val settings = GameSettings

        // The look stick counts only while a Look role exists. Otherwise it starts from zero.
        val look =
            if (has { it is Role.Look }) PointF(lookStick.value.x, lookStick.value.y) else PointF(0f, 0f)
        // A drag steers the camera only if it reaches further than the look stick.
        for ((_, o) in dragOrigins) {
            // The drag is measured in look-stick travels, with y flipped because screen y grows
            // downward, then clamped to the unit circle.
            var dx = (o.second.x - o.first.x) / lookStick.travel
            var dy = -(o.second.y - o.first.y) / lookStick.travel
            val m = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (m > 1f) {
                dx /= m
                dy /= m
            }
            // A drag replaces the look value only when it is longer, so the strongest of the stick
            // and all drags wins.
            if (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() >
                Math.hypot(look.x.toDouble(), look.y.toDouble()).toFloat()
            ) {
                look.x = dx
                look.y = dy
            }
        }
        if (!swipeCameraEnabled) {
            val gain = if (aimToggled) settings.aimSensitivity else settings.lookSensitivity
            val (rx, ry) = cameraStick(look.x, look.y, gain.toFloat())
            state.rightX = rx
            state.rightY = ry
        }

        val moveMag = Math.hypot(moveStick.value.x.toDouble(), moveStick.value.y.toDouble()).toFloat()
        var b = 0
        when (context2) {

            ControlContext.ON_FOOT -> {
                state.leftX = moveStick.value.x
                state.leftY = moveStick.value.y

                if (sprint.pressed) b = b or 0x40

                // Sprint taps: on for part of each 0.3 s cycle.
                fun flashOff(): Boolean {
                    sprintClock += elapsed
                    // This returns true during the first 0.13 s of each 0.3 s, about 43 % of the
                    // time. Each call advances the clock, so it must run at most once per frame.
                    return sprintClock % 0.3 < 0.13
                }

                val padSprint = settings.sprintButton
                val driverDraggingPhone = gamePhoneOut || phoneDock
                // This is cleared every frame and set again only by the latched branch below.
                latchedSprinting = false
                when {
                    // A latched sprint outranks the automatic one. It needs only 0.2 deflection
                    // and is suspended by a prompt or the phone.
                    sprintLatched && !promptActive && !driverDraggingPhone && moveMag > 0.2f -> {
                        if (flashOff()) b = b or 0x40
                        moveStick.sprinting = !padSprint
                        latchedSprinting = true
                    }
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
                        // The stick must stay past 0.92 for over 0.25 s before the sprint taps
                        // start.
                        if (now - (sprintSince ?: now) > 0.25) {
                            if (flashOff()) b = b or 0x40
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
                if (aimToggled || shoot && fireAlsoAims) state.leftTrigger = 1f
                if (shoot) {
                    // When fire also aims, the trigger is delayed so the aim lands first.
                    val bounce = if (!aimToggled && fireAlsoAims && fire.pressed) 0.09 else 0.0
                    // Only fire waits 0.09 s when fire also aims, so the aim trigger is sent
                    // first. Left fire skips the delay. With no recorded start, the time is
                    // measured from 0.
                    if (now - (fireStartedAt ?: 0.0) >= bounce || leftFire.pressed) {
                        state.rightTrigger = 1f
                    }
                }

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
                    b = b or 0x4
                    val dx = role.current.x - role.start.x
                    val dy = role.current.y - role.start.y
                    val magnitude = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    state.rightX = if (magnitude > 24f * d) dx / magnitude else 0f
                    state.rightY = if (magnitude > 24f * d) -dy / magnitude else 0f
                    // Inside the dead zone the move stick selects instead.
                    if (magnitude <= 24f * d && has { it is Role.Move } &&
                        moveMag > 0.35f
                    ) {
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
                    if (role is Role.WheelPoint) {
                        val dx = role.point.x - width / 2f
                        val dy = role.point.y - height / 2f
                        val m = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                        // A touch exactly at the centre has no direction and leaves the stick as
                        // it was.
                        if (m > 0f) {
                            state.rightX = dx / m
                            state.rightY = -dy / m
                        }
                    }
            }

            ControlContext.CAR, ControlContext.BOAT, ControlContext.BIKE, ControlContext.BICYCLE, ControlContext.SUB -> {
                val steering =
                    if (settings.steeringButtons) {
                        (if (steerRight.pressed) 1f else 0f) -
                            (if (steerLeft.pressed) 1f else 0f)
                    } else {
                        moveStick.value.x
                    }
                // The sign is kept and the magnitude curved by 1.3, so 0.5 becomes about 0.41. The
                // steering buttons give exactly -1, 0 or 1, and both held gives 0.
                state.leftX = abs(steering).pow(1.3f) * Math.signum(steering)
                var leanStick = moveStick.value.y
                // Dead zone on the vertical axis, except on bikes.
                if (context2 != ControlContext.BIKE && context2 != ControlContext.BICYCLE) {
                    // Outside bikes, 0.35 is a dead zone and the rest is rescaled to 0..1. For
                    // example, 0.675 becomes 0.5.
                    leanStick = if (abs(leanStick) < 0.35f) 0f
                    else (abs(leanStick) - 0.35f) / 0.65f * Math.signum(leanStick)
                }
                state.leftY = leanStick

                if (context2 == ControlContext.BICYCLE) {
                    // Pedalling: gas taps the pedal bit on a 0.3 s cycle.
                    if (gas.pressed) {
                        pedalClock += elapsed
                        // The pedal bit is on for half of each 0.3 s. Resetting on release makes
                        // the next press start on.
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
                    // With no recorded start, the time is measured from now, so 0x8 is added only
                    // after drive-by has been held past 0.12 s.
                    if (now - (fireStartedAt ?: now) > 0.12) b = b or 0x8
                }
                if (enter.pressed) b = b or 0x10
                if (driveAim.pressed || driveAimLatched) b = b or 0x4
                if ((duck.pressed || duckLatched) && context2 != ControlContext.BICYCLE)
                    b = b or 0x40
                if (interact.pressed) b = b or 0x2000
                if (horn.pressed) b = b or 0x200
                if (lookBack.pressed) b = b or 0x400
                // This fires on the press edge only. A held button yields one 0.1 s pulse of 128.
                if (vehicleWeapon.pressed && !vehicleWeaponWasPressed) pulse(128, 0.1)
                vehicleWeaponWasPressed = vehicleWeapon.pressed
                if (dive.pressed) b = b or 0x40 // submarine dive
                if (surface.pressed) b = b or 0x80 // submarine surface
                if (lights.pressed) b = b or 0x2000
                if (detachTrailer.pressed && !detachTrailerWasPressed)
                    // A single press keeps 0x2000 on for 1.5 s through the pulse list.
                    pulse(8192, 1.5)
                detachTrailerWasPressed = detachTrailer.pressed
                if (nextSong.pressed && !nextSongWasPressed) Input.selfRadioNext()
                nextSongWasPressed = nextSong.pressed
                if (towHook.pressed) b = b or 0x2000
                // The lean buttons are checked after the tow arm buttons and win over them. Both
                // override the stick value set above.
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
                    // The radio wheel acts only after 0.25 s of hold, so a short touch leaves the
                    // sticks alone.
                    if (now - role.since < 0.25) continue
                    b = b or 0x8000
                    val cx = role.current.x - width / 2f
                    val cy = role.current.y - height / 2f
                    val mag = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
                    // Inside 40 dp of the centre, the direction sent is 0,0. The wheel still
                    // counts as active because radioDirection is non-null.
                    radioDirection = if (mag > 40f * d) cx / mag to -cy / mag else 0f to 0f
                    state.rightX = 0f
                    state.rightY = 0f
                    state.leftX = 0f
                    state.leftY = 0f
                }
            }

            ControlContext.HELI, ControlContext.PLANE -> {
                state.leftX = moveStick.value.x
                state.leftY = moveStick.value.y
                if (throttleUp.pressed) state.rightTrigger = 1f
                if (throttleDown.pressed) state.leftTrigger = 1f
                if (yawLeft.pressed) b = b or 0x4
                if (yawRight.pressed) b = b or 0x8
                // Plane stick: throttle from planeThrottle, yaw from the right stick.
                if (planeStickEnabled) {
                    var yaw = 0f
                    // A signed throttle feeds exactly one trigger: positive to the right, negative
                    // to the left. This replaces the throttle buttons read above.
                    state.rightTrigger = Math.max(0f, planeThrottle)
                    state.leftTrigger = Math.max(0f, -planeThrottle)
                    // Only a right stick x beyond ±0.35 yaws. The right stick is zeroed so it does
                    // not also move the camera.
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
            state.rightX = if (mag > 24f * d) cx / mag else 0f
            state.rightY = if (mag > 24f * d) -cy / mag else 0f
        }
        if (camera.pressed) b = b or 0x100
        if (pause.pressed) b = b or 0x800

        advanceFullMap(now)

        if (phone.pressed && phoneDock && !gamePhoneOut) b = b or 0x1000

        // The flag is cleared on release, so it can hold back 0x20 only during the press it was
        // set in.
        if (!phone.pressed) phoneOpensDock = false
        if (phone.pressed && gamePhoneOut && !phoneOpensDock) b = b or 0x20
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
            // The hint is sent only when the pressed set changes. A change to the empty set is
            // recorded but not announced.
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
            // Each new press toggles the latch: it is added if absent and removed if present. A
            // held button toggles once.
            if (triggersPolled && down && m.input !in triggerWasPressed) {
                val released = latchedTriggers.remove(m.input)
                if (!released) latchedTriggers += m.input
                hintsChanged(
                    "Mission button " + m.button.name + " " +
                        (if (!released) "held (tap again to let go)" else "let go")
                )
            }
            if (down) triggerWasPressed += m.input else triggerWasPressed -= m.input
            // A latch is dropped as soon as its input or the trigger inputs stop being polled.
            if (!triggersPolled || !reading) latchedTriggers -= m.input
            m.button.active = m.input in latchedTriggers
            if (m.input in latchedTriggers || down) {
                if (m.trigger == 1) state.leftTrigger = 1f else state.rightTrigger = 1f
            }
        }
        for (m in missionButtons) if (m.button.pressed) m.pad?.let { b = b or it }
        // Both-triggers toggle.
        if (bothTriggers.pressed && !bothTriggersWasPressed) {
            bothTriggersHeld = !bothTriggersHeld
            bothTriggers.active = bothTriggersHeld
        }
        bothTriggersWasPressed = bothTriggers.pressed
        // The toggle is cancelled unless both inputs of either pair, 228/229 or 207/208, are
        // polled.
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
            // With a pending request, the dock closes 2.5 s later if the phone did not come out.
            // Without one, it closes after 20 s with no dock input.
            if (requested != null && now - requested > 2.5) {
                phoneDock = false
                phoneRequestedAt = null
                updateVisibility()
            } else if (requested == null && now - lastDockInput > 20.0) {
                phoneDock = false
                updateVisibility()
            }
        }
        if (context2 == ControlContext.ON_FOOT && detonate.pressed)
            b = b or 0x8000

        Input.setRadioWheelDirection(radioDirection?.first ?: 0f, radioDirection?.second ?: 0f, radioDirection != null)
        // This is reset every frame, so the wheel reads inactive unless a radio wheel role sets it
        // again.
        radioDirection = null

        // Expired pulses go; the rest add their buttons.
        pulses.removeAll { it.second <= now }

        for (p in pulses) {
            b = b or p.first
        }
        // Every press is sent for at least minimumPress.
        var sent = b
        for (bit in 0 until 16) {
            val mask = 1 shl bit
            val edge = b and mask != 0 && lastHeld and mask == 0
            if (edge) pressedAt[mask] = now
            if (b and mask == 0) {
                val start = pressedAt[mask]
                if (start != null && now - start < minimumPress) sent = sent or mask
            }
        }
        // lastHeld stores the raw mask rather than the padded one, so rising edges come from real
        // input and pulses. A bit kept alive by the minimum press never counts as a new press.
        lastHeld = b
        state.buttons = sent
        sendKeyboardMouseEquivalents(state)
        invalidate()
        return state
    }
}
