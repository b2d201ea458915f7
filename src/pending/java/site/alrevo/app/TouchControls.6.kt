package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

class TouchControls(context: Context) : View(context) {

    var openSettings: () -> Unit = {}; var openMods: () -> Unit = {}
    var hintsChanged: (String) -> Unit = { }

    private val density = resources.displayMetrics.density
    var controlContext = ControlContext.ON_FOOT
    private val roles = HashMap<Int, Role>()
    private val moveStick = FloatingStick()
    private val rightStick = FloatingStick()
    private val lookStick = FloatingStick()
    private val dragOrigins = HashMap<Int, Pair<PointF, PointF>>()
    private val pulses: MutableList<Pair<Int, Double>> = mutableListOf()
    private lateinit var up: ControlButton; private lateinit var down: ControlButton
    private lateinit var left: ControlButton; private lateinit var right: ControlButton
    private lateinit var accept: ControlButton; private lateinit var back: ControlButton
    private lateinit var phoneOption: ControlButton; private lateinit var phoneKeysHandle: ControlButton
    private lateinit var visible: List<ControlButton>
    private lateinit var fire: ControlButton; private lateinit var aim: ControlButton
    private lateinit var leftFire: ControlButton; private lateinit var sprint: ControlButton
    private lateinit var enter: ControlButton; private lateinit var weapons: ControlButton
    private lateinit var switcher: ControlButton; private lateinit var special: ControlButton
    private lateinit var gas: ControlButton; private lateinit var brake: ControlButton
    private lateinit var handbrake: ControlButton; private lateinit var driveBy: ControlButton
    private lateinit var driveAim: ControlButton; private lateinit var duck: ControlButton
    private lateinit var horn: ControlButton; private lateinit var lookBack: ControlButton
    private lateinit var vehicleWeapon: ControlButton; private lateinit var roof: ControlButton
    private lateinit var gear: ControlButton
    private lateinit var throttleUp: ControlButton; private lateinit var throttleDown: ControlButton
    private lateinit var yawLeft: ControlButton; private lateinit var yawRight: ControlButton
    private lateinit var camera: ControlButton; private lateinit var phone: ControlButton
    private lateinit var pause: ControlButton; private lateinit var settings: ControlButton
    private lateinit var hideHud: ControlButton; private lateinit var mods: ControlButton
    private lateinit var radio: ControlButton
    private var planeThrottle = 0f
    private var aimToggled = false
    private var gamePhoneOut = false
    private var duckLatched = false
    private var sprintLatched = false
    private var driveAimLatched = false
    private var hudHidden = false
    private var promptActive = false
    private var exitHoldStart: Double? = null
    private var fireStartedAt: Double? = null
    private var lastFireTime = 0.0
    private var lastDockInput = 0.0
    private var phoneDock = false
    private var phoneKeysCrowded = false
    private var phoneOpensDock = false
    private var phoneRequestedAt: Double? = null

    private val mapTaps = HashMap<Int, Pair<Double, PointF>>()

    private lateinit var hints: ControlHints

    /** True where a point lies in the ring of an open weapon wheel. */
    private fun onWheel(x: Float, y: Float): Boolean {
        if (controlContext != ControlContext.ON_FOOT || !has { it is Role.WeaponWheel }) return false
        // The ring spans 6% to 40% of the view's height, measured from the view's centre.
        val r = Math.hypot((x - width / 2f).toDouble(), (y - height / 2f).toDouble()).toFloat()
        return r > height * 0.06f && r < height * 0.4f
    }

    private fun moveTouch(id: Int, px: Float, py: Float, x: Float, y: Float) {
        /* A finger that has drifted too far is no longer a map tap. */
        mapTaps[id]?.let {
            // Once a finger moves more than 12 dp from where it landed, it is never treated as a
            // map tap again.
            if (kotlin.math.hypot((x - it.second.x).toDouble(), (y - it.second.y).toDouble())
                    .toFloat() > 12 * density
            ) mapTaps.remove(id)
        }
        when (val role = roles[id] ?: return) {
            is Role.MoveStick, is Role.Steer -> moveStick.move(x, y)
            is Role.RadioWheel -> role.current = PointF(x, y)
            is Role.PlaneStick -> {
                rightStick.move(x, y)
                // Dragging up raises the throttle and a full sweep of twice the stick's travel
                // spans half the range. With travel 60 px, a 30 px drag upward adds 0.25. The
                // result is held within -1..1.
                planeThrottle = (planeThrottle - (y - py) / (rightStick.travel * 2))
                    .coerceIn(-1f, 1f)
            }
            is Role.Look -> {
                if (getSwipeCameraEnabled()) trackCameraSwipe(px, py, x, y) else lookStick.move(x, y)
            }
            is Role.FireLook -> {
                // Left fire does not steer the camera; fire and aim do.
                if (role.button !== leftFire) trackCameraSwipe(px, py, x, y)
                // Only the current point changes; the drag keeps its starting point.
                dragOrigins[id]?.let { dragOrigins[id] = it.first to PointF(x, y) }
            }
            is Role.WeaponWheel -> role.current = PointF(x, y)
            is Role.CharacterWheel -> role.current = PointF(x, y)
            is Role.WheelPoint -> role.point = PointF(x, y)
            is Role.Btn -> {
                val pressed = role.button
                // A slide-target button hands the press to another sliding button once the finger
                // leaves it by more than 10 dp. The pointer is then rebound to that button.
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
                    if (getHelpAsksRightStick()) add("help asks right stick")
                    if (has { it is Role.WheelPoint }) add("selection wheel")
                }
                if (blockers.isEmpty()) "on" else "off (${blockers.joinToString(", ")})"
            }
        }
        // Only a change is reported, so repeated calls with the same state send nothing.
        if (state == lastSwipeState) return
        lastSwipeState = state
        hintsChanged("Swipe camera: $state")
    }

    private fun noteVehicleLatch() {
        hintsChanged("Touch: vehicle aim ${if (driveAimLatched) "on" else "off"}, duck ${if (duckLatched) "on" else "off"} (tap to toggle)")
    }

    /**
     * Time in seconds from the uptime clock, which does not run during deep sleep.
     */
    private fun now() = SystemClock.uptimeMillis() / 1000.0

    private fun phoneLayout(utility: List<ControlButton>, steering: List<ControlButton>): List<ControlButton> =
        when (controlContext) {
            ControlContext.ON_FOOT -> utility + getPhoneKeys()
            ControlContext.CAR, ControlContext.BOAT, ControlContext.BIKE ->
                utility + listOf(gas, brake, handbrake, enter, horn, lookBack) + steering + getPhoneKeys()
            // The bicycle uses its own short utility row, not the shared one.
            ControlContext.BICYCLE ->
                listOf(camera, phone, pause, settings, radio, gas, brake, handbrake, enter, lookBack) +
                    steering + getPhoneKeys()
            ControlContext.SUB ->
                utility + listOf(gas, brake, enter, lookBack) + steering + getPhoneKeys()
            ControlContext.HELI ->
                utility + listOf(enter, throttleUp, throttleDown, yawLeft, yawRight) + getPhoneKeys()
            ControlContext.PLANE ->
                utility + listOf(gear, enter, throttleUp, throttleDown, yawLeft, yawRight) + getPhoneKeys()
            // Menus show no touch keys at all.
            ControlContext.MENU -> emptyList()
        }

    /** Lays out the phone's keys: at the saved spot if there is one, else at whichever
     *  spot beside the game phone covers the least of the screen's other controls. */
    private fun placePhoneKeys(baseScale: Float, safe: RectF) {
        val entry = ControlsLayout.entry(getLayoutGroup(), phoneKeysHandle.name)
        val scale = (entry?.scale?.toFloat() ?: 1f) * baseScale
        // At scale 1 the keys are 52 px apart and the right-hand column sits 124.8 px from the
        // arrow keys' centre.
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

        fun frames(x: Float, y: Float): List<Pair<ControlButton, RectF>> = keys.map { (button, offset, size) ->
            val half = maxOf(44 * density, size * scale) / 2
            button to RectF(
                offset.first + x - half, offset.second + y - half,
                offset.first + x + half, offset.second + y + half
            )
        }

        if (entry == null) {
            val obstacles = visible.filter { it !in getPhoneKeys() }
                .map { RectF(it.frame).apply { inset(-6 * density, -6 * density) } }
            val phoneRect = gamePhoneRect()

            // Area of the keys lying outside the safe area or over other controls or the game phone.
            fun covered(placed: List<Pair<ControlButton, RectF>>): Float {
                var area = 0f
                for ((_, frame) in placed) {
                    // A key that pokes past the safe area counts with its whole area, not just the
                    // part outside.
                    if (!safe.contains(frame)) area += frame.width() * frame.height()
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
            // The centre of the phone's arrow keys sits here so that the left key's edge lands
            // exactly one gap to the right of the game phone. The left key is one step from the
            // centre and half the pad width wide.
            val rightX = phoneRect.right + gap + (padWidth / 2 + step)
            // The centre sits here so that the right edge of the accept key, one column out and
            // half its width wide, lands one gap to the left of the game phone.
            val leftX = phoneRect.left - gap - reach
            val rise = step * 1.5f
            val spots = listOf(
                rightX to phoneRect.centerY(),
                rightX to phoneRect.top + rise,
                leftX to phoneRect.centerY(),
                leftX to phoneRect.top + rise,
                leftX to phoneRect.bottom - rise,
            )
            var best = frames(spots[0].first, spots[0].second)
            var bestCovered = covered(best)
            for ((spotX, spotY) in spots.drop(1)) {
                // The search stops at the first spot that covers nothing. Because only a strictly
                // smaller cover replaces the best, earlier spots win ties.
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
            // The hint is sent only when the keys first become crowded; becoming uncrowded just
            // resets the flag.
            if (crowded != phoneKeysCrowded) {
                phoneKeysCrowded = crowded
                if (crowded) hintsChanged("Touch layout: no free place for the phone's keys; the one that covers least")
            }
            return
        }
        // The saved position is a pair of fractions of the safe area, so it scales with the
        // screen.
        for ((button, frame) in frames(
            safe.left + entry.x.toFloat() * safe.width(),
            safe.top + entry.y.toFloat() * safe.height()
        )) button.frame.set(frame)
    }

    private fun press(button: ControlButton, id: Int, x: Float, y: Float) {
        val now = now()
        haptic()
        button.pressed = true
        // Every press starts as a plain button role. The branches below may swap it for a wheel or
        // fire role on the same pointer.
        roles[id] = Role.Btn(button)
        setModKeys(button, true)
        when {
            button === weapons -> {
                clearCameraTravel()
                roles[id] = Role.WeaponWheel(PointF(x, y), PointF(x, y))
                updateVisibility()
            }
            button === radio && controlContext.driving -> {
                clearCameraTravel()
                roles[id] = Role.RadioWheel(PointF(x, y), PointF(x, y), now)
            }
            // A short 0.13 s timed press instead of a held one.
            button === special -> pulse(1536, 0.13)
            button === switcher -> {
                clearCameraTravel()
                roles[id] = Role.CharacterWheel(PointF(x, y), PointF(x, y))
            }
            button === fire || button === driveBy -> {
                roles[id] = Role.FireLook(button)
                fireStartedAt = now
                lastFireTime = now
            }
            button === leftFire -> {
                roles[id] = Role.FireLook(button)
                lastFireTime = now
            }
            button === sprint -> setSprintLatched(!sprintLatched)
            button === aim -> {
                aimToggled = !aimToggled
                aim.active = aimToggled
                roles[id] = Role.FireLook(button)
                updateVisibility()
            }
            button === enter && controlContext.flying -> exitHoldStart = now
            button === phone -> {
                // Phone out with no dock shown: open the dock. Phone out with the dock shown: drop
                // any pending phone request. Phone not out: show the dock and note when the phone
                // was asked for.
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
            button === settings -> post { openSettings() }
            button === mods -> post { openMods() }
            button === vehicleWeapon && controlContext.flying -> Input.nextAircraftWeapon()
            button === roof -> pulse(8192, 0.8)
            button === hideHud -> setHudHidden(!hudHidden)
            button === driveAim && GameSettings.vehicleAimDuckToggle -> setDriveAimLatched(!driveAimLatched)
            button === duck && GameSettings.vehicleAimDuckToggle -> setDuckLatched(!duckLatched)
            button in listOf(up, down, left, right, accept, back) -> lastDockInput = now
        }
        // A fire-look drag starts with its origin and current point both at the touch point.
        if (roles[id] is Role.FireLook) dragOrigins[id] = PointF(x, y) to PointF(x, y)
    }

    /** Queues a timed press of [buttons] lasting [duration] seconds. */
    private fun pulse(buttons: Int, duration: Double) {
        // Each pulse keeps its absolute end time, not its length.
        pulses.add(buttons to now() + duration)
    }
}
