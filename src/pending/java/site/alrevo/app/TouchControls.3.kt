package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import kotlin.math.hypot

class TouchControls(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val roleByPointer = HashMap<Int, Role>()
    private val movement = FloatingStick()
    private val aimStick = FloatingStick()
    private val lookStick = FloatingStick()

    private var controlContext = ControlContext.ON_FOOT
    private var editing = false
    private var promptActive = false
    private var phoneDock = false
    private var aimToggled = false
    private var requestedAt: Double? = null

    private val fire = createButton("fire", "fire", "fire")
    private val aim = createButton("aim", "aim", "aim")
    private val leftFire = createButton("left_fire", "lfire", "l.fire")
    private val jump = createButton("jump", "jump", "jump")
    private val sprint = createButton("sprint", "sprint", "sprint")
    private val enter = createButton("interact", "enter", "enter")
    private val weapons = createButton("weapon", "weapons", "wpn")
    private val reload = createButton("reload", "reload", "re")
    private val cover = createButton("cover", "cover", "cover")
    private val crouch = createButton("crouch", "duck", "down")
    /**
     * This shares the name "interact" with enter. The two are distinct objects and are told apart
     * by identity.
     */
    private val interact = createButton("interact", "inspect", "inspect")
    private val weaponPrev = createButton("scroll_l", "wprev", "prev")
    private val weaponNext = createButton("scroll_r", "wnext", "nxt")
    private val gas = createButton("accelerate", "gas", "gas")
    private val brake = createButton("brake", "brake", "brk")
    private val handbrake = createButton("brake", "handbk", "hbrk")
    private val bikeJump = createButton("bike_jump", "leap", "leap")
    private val steerLeft = createButton("steer_left", "steer_left", "steer_l")
    private val steerRight = createButton("steer_right", "steer_right", "steer_r")
    private val driveBy = createButton("drive_look", "lookrg", "look")
    private val driveAim = createButton("drive_aim", "dvaim", "aim")
    private val duck = createButton("duck", "dropdwn", "duck")
    private val horn = createButton("horn", "honk", "horn")
    private val lookBack = createButton("look_back", "lookrg", "rear")
    private val vehicleWeapon = createButton("drive_fire", "dvfire", "fire")
    private val leanBack = createButton("lean_back", "leanbk", "lean_b")
    private val leanForward = createButton("lean_forward", "leanfw", "lean_f")
    private val dive = createButton("dive_up", "divefwd", "h.up")
    private val surface = createButton("dive_down", "diverev", "h.down")
    private val airFire = createButton("plane_fire", "plfire", "fire")
    private val gear = createButton("gear", "wheel", "gear")
    private val throttleUp = createButton("throttle_up", "thup", "thr+")
    private val throttleDown = createButton("throttle_down", "thdown", "thr-")
    private val yawLeft = createButton("rudder_left", "stdl", "rud.l")
    private val yawRight = createButton("rudder_right", "stdr", "rud.r")
    private val camera = createButton("camera", "lookrg", "camera")
    private val phone = createButton("phone", "swap", "swap")
    private val pause = createButton("start_stop", "pause", "menu")
    private val settings = createButton("settings", "settings", "settings")
    private val hideHud = createButton("hide_hud", "hud", "hud")
    private val lights = createButton("lights", "lights", "lights")
    private val radio = createButton("radio", "radio", "radio")
    private val up = createButton("touch_up", "dpadup", "n over s")
    private val down = createButton("touch_down", "dpaddn", "n over s")
    private val left = createButton("touch_left", "dpadlt", "s thru n")
    private val right = createButton("touch_right", "dpadrt", "s thru n")
    private val accept = createButton("touch_click", "tap", "tap")
    private val back = createButton("touch_back", "back", "back")
    private val taxiHurry = createButton("taxi_boost", "hurry", "hurry")
    private val taxiStop = createButton("taxi_wait", "chill", "chill")
    private val promptOption = createButton("touch_toggle", "help", "help")
    private val tabLeft = createButton("touch_minus", "minus", "minus")
    private val tabRight = createButton("touch_plus", "plus", "plus")

    private var requiredMenuActions = emptySet<Int>()
    private var visibleButtons = emptyList<ControlButton>()
    private val taps = HashMap<Int, Pair<Double, PointF>>()
    private var pendingCameraSwipe = PointF()
    private var pendingMouseMotion = PointF()

    // Drops a pending full-map request: in the menu it pulses once after 1.5 s, otherwise it expires after 5 s.
    private fun advanceFullMap(now: Double) {
        val requested = requestedAt ?: return
        if (controlContext == ControlContext.MENU && now - requested > 1.5) {
            pulse(64, 0.12)
            requestedAt = null
            return
        }
        if (now - requested > 5.0) {
            requestedAt = null
        }
    }

    private fun createButton(name: String, glyph: String, label: String) =
        ControlButton(name, glyph, label)

    private fun baseVisible(): List<ControlButton> {
        val base = if (controlContext.driving) {
            listOf(hideHud, radio, lights, camera, phone, pause, settings)
        } else {
            listOf(hideHud, camera, phone, pause, settings)
        }
        // Steer buttons appear only when steeringButtons is on. Lean buttons are added only for
        // bikes and bicycles.
        val lean = when {
            !GameSettings.steeringButtons -> emptyList()
            controlContext != ControlContext.BIKE && controlContext != ControlContext.BICYCLE -> listOf(steerLeft, steerRight)
            else -> listOf(steerLeft, steerRight, leanBack, leanForward)
        }
        return when {
            // The menu is checked before the phone dock, so the menu layout wins even when the
            // phone dock is set.
            controlContext == ControlContext.MENU -> listOf(pause, settings, up, down, left, right, accept, back, tabLeft, tabRight)
            phoneDock -> phoneLayout(base, lean)
            // This reads as (!promptActive && !scriptMenu) || editing. While editing, the full
            // context layout is always shown, even during a prompt, and the TV couch and taxi
            // layouts are skipped.
            !promptActive && !scriptMenu || editing -> when {
                tvCouch && !editing -> listOf(camera, phone, pause, settings, up, down, left, right) + (if (asksInteract) listOf(interact) else emptyList())
                taxiRide && !editing -> listOf(camera, phone, pause, settings, radio, left, right, accept, taxiHurry, taxiStop, enter, lookBack)
                else -> when (controlContext) {
                    // With aim toggled, jump, crouch and sprint give way to leftFire.
                    ControlContext.ON_FOOT -> if (aimToggled) base + listOf(fire, aim, enter, weapons, reload, cover, leftFire) else base + listOf(fire, aim, jump, enter, weapons, reload, cover, crouch) + if (GameSettings.sprintButton) listOf(sprint) else emptyList()
                    ControlContext.CAR -> base + listOf(gas, brake, handbrake, enter, driveBy, driveAim, duck, horn, lookBack, vehicleWeapon) + lean
                    ControlContext.BOAT -> base + listOf(gas, brake, handbrake, enter, driveBy, driveAim, duck, horn, lookBack, vehicleWeapon) + lean
                    ControlContext.BIKE -> base + listOf(gas, brake, handbrake, enter, driveBy, driveAim, duck, horn, lookBack, vehicleWeapon) + lean
                    // This list is spelled out rather than built on base, so it has no lights
                    // button.
                    ControlContext.BICYCLE -> listOf(hideHud, camera, phone, pause, settings, radio, gas, brake, handbrake, bikeJump, enter, lookBack) + lean
                    ControlContext.SUB -> base + listOf(gas, brake, enter, dive, surface, lookBack) + lean
                    ControlContext.HELI -> base + listOf(airFire, vehicleWeapon, enter, throttleUp, throttleDown, yawLeft, yawRight)
                    // With the plane stick on, throttle and rudder buttons are omitted.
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
                val bearings = if (requiredMenuActions.any { it in setOf(218, 219, 220, 221, 39) } && !scriptMenu && helpAsked.none { it in setOf(232, 233, 234, 235) }) emptyList() else listOf(up, down, left, right)
                val interactButton = if (asksInteract) listOf(interact) else emptyList()
                listOf(camera, pause, settings) + bearings + interactButton + listOf(accept, back, promptOption)
            }
        }
    }

    private fun begin(pointer: Int, x: Float, y: Float) {
        // Minimap taps are recorded only outside the menu and phone dock, and only when no button
        // lies under the finger. The minimap rect is grown by 8 dp on every side, since a negative
        // inset enlarges it.
        if (controlContext != ControlContext.MENU && !phoneDock && button(x, y) == null && RectF(minimapRect()).apply { inset(-8 * density, -8 * density) }.contains(x, y)) {
            taps[pointer] = now() to PointF(x, y)
        }
        val safe = safeArea()
        // The left side means the first 45% of the safe area's width, measured from its left edge.
        val left = x < safe.left + safe.width() * 0.45f
        val pressed = button(x, y)
        // A touch on the weapon wheel is captured as a wheel point before any button is
        // considered. The exception is weaponPrev, weaponNext and weapons, which stay pressable
        // where they overlap the wheel.
        if (onWheel(x, y) && pressed !== weaponPrev && pressed !== weaponNext && pressed !== weapons) {
            roleByPointer[pointer] = Role.WheelPoint(PointF(x, y))
            haptic()
            return
        }
        if (pressed != null) {
            press(pressed, pointer, x, y)
            return
        }
        when {
            // Each role is held by at most one pointer. A second finger that would take a role
            // already in use gets no role.
            controlContext == ControlContext.MENU && left -> if (!has { it is Role.MoveStick }) {
                roleByPointer[pointer] = Role.MoveStick
                movement.begin(x, y)
            }
            controlContext != ControlContext.MENU && (!phoneDock || left) -> if (planeStickEnabled && !left) {
                if (!has { it is Role.PlaneStick }) {
                    roleByPointer[pointer] = Role.PlaneStick
                    aimStick.begin(x, y)
                }
            } else if (controlContext.flying && left) {
                if (!has { it is Role.MoveStick }) {
                    roleByPointer[pointer] = Role.MoveStick
                    movement.begin(x, y)
                }
            } else if (left && controlContext.driving && GameSettings.steeringButtons) Unit else if (left) {
                // The top 20% of the safe area never starts a stick. While driving, the same stick
                // is tagged Steer rather than MoveStick.
                if (y > safe.top + safe.height() * 0.20f && !has { it is Role.MoveStick }) {
                    roleByPointer[pointer] = if (controlContext.driving) Role.Steer else Role.MoveStick
                    movement.begin(x, y)
                }
            } else if (!has { it is Role.Look }) {
                roleByPointer[pointer] = Role.Look
                // With swipe camera on, the pointer still claims Look, but the look stick is not
                // started.
                if (!swipeCameraEnabled) lookStick.begin(x, y)
            }
            else -> if (!has { it is Role.Look }) {
                roleByPointer[pointer] = Role.Look
                lookStick.begin(x, y)
            }
        }
    }

    /**
     * Hit slop is 10 dp for fire and pedal buttons and 4 dp for the rest. When padded areas
     * overlap, the button whose centre is nearest the touch wins. With slidingOnly, only buttons
     * marked slideTarget are considered.
     */
    private fun button(x: Float, y: Float, slidingOnly: Boolean = false): ControlButton? =
        visibleButtons.filter { (!slidingOnly || it.slideTarget) && it.contains(x, y, (if (it === fire || it.isPedal) 10 else 4) * density) }
            .minByOrNull { hypot((it.centerX - x).toDouble(), (it.centerY - y).toDouble()).toFloat() }

    private fun clearLiveInput() {
        pendingCameraSwipe.set(0f, 0f)
        pendingMouseMotion.set(0f, 0f)
        // The shared camera swipe in Input is left untouched while editing. Only the local pending
        // motion is reset.
        if (!editing) Input.clearCameraSwipe()
    }
}
