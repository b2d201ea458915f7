package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.View
import java.util.Locale
import kotlin.math.min

// On-screen touch control view.
class TouchControls(context: Context) : View(context) {
    private var aimToggled = false
    private var characterSwitchEnabled = false
    private var controllerOnly = false
    private var editing = false
    private var exitHoldStart: Double? = null
    private var fireStartedAt: Double? = null
    private var frontendScreen = false
    private var gamePaused = false
    private var gamePhoneOut = false
    private var hudHidden = false
    private var lastFireTime = 0.0
    private var menuPolled = false
    private var modsActive = false
    private var mouseButtons = 0
    private var padScheme = false
    private var phoneDock = false
    private var promptActive = false
    private var sprintSince: Double? = null
    private var controlContext = ControlContext.ON_FOOT
    private val d = resources.displayMetrics.density
    private val roles = HashMap<Int, Role>()
    private val moveStick = FloatingStick()
    private val rightStick = FloatingStick()
    private val lookStick = FloatingStick()
    private val dragOrigins = HashMap<Int, Pair<PointF, PointF>>()
    private var pendingCameraTravel = PointF()
    private var fractionalMousePixels = PointF()
    private var lastCameraMode = GameSettings.CameraTouchMode.STICK
    private var hints: ControlHints
    private val fire: ControlButton
    private val aim: ControlButton
    private val leftFire: ControlButton
    private val enter: ControlButton
    private val weapons: ControlButton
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
    private val driveBy: ControlButton
    private val towHook: ControlButton
    private val roof: ControlButton
    private val detachTrailer: ControlButton
    private val nextSong: ControlButton
    private val towArmUp: ControlButton
    private val towArmDown: ControlButton
    private val settings: ControlButton
    private val hideHud: ControlButton
    private val mods: ControlButton
    private val radio: ControlButton
    private val up: ControlButton
    private val down: ControlButton
    private val left: ControlButton
    private val right: ControlButton
    private val accept: ControlButton
    private val back: ControlButton
    private val phoneOption: ControlButton
    private val phoneKeysHandle: ControlButton
    private var polledMission: Set<Int>
    private var modButtons: List<Pair<ControlButton, ModButton>>
    private val mapTaps = HashMap<Int, Pair<Double, PointF>>()
    private val lastPos = HashMap<Int, PointF>()

    private val shownModButtons: List<ControlButton> get() = modButtons.filter { modButtonShows(it.second) }.map { it.first }

    private fun computeVisible(): List<ControlButton> {
        val padScheme = this.padScheme
        // Pad scheme while editing shows only the mod buttons, ahead of every other rule.
        if (padScheme && editing) return shownModButtons
        if (controllerOnly && !editing) return (if (modsActive) listOf(settings, mods) else listOf(settings)) +
            (if (padScheme && modsActive && controlContext != ControlContext.MENU) shownModButtons else emptyList())
        // The HUD collapses to the single hide button only when no dock, prompt, script menu or
        // menu context needs controls.
        val hidden = hudHidden && !editing && !phoneDock && !promptActive && !scriptMenu && controlContext != ControlContext.MENU
        if (hidden) return listOf(hideHud)
        val list = baseVisible().toMutableList()
        if ((modsActive || editing) && list.contains(settings)) list.add(mods)
        if (!editing) list.addAll(shownMissionButtons(list))
        val onFoot = !phoneDock && !promptActive && controlContext != ControlContext.MENU
        val help = promptActive && !phoneDock && (hints.pedModel == ControlStyle.chop || polledMission.contains(19) && !gamePaused)
        if (characterSwitchEnabled && (onFoot || help) && controlContext != ControlContext.MENU) list.add(switcher)
        // && binds tighter than ||, so editing adds mod buttons outside menus even when mods are
        // inactive.
        if (modsActive && onFoot || editing && controlContext != ControlContext.MENU) list.addAll(shownModButtons)
        if (editing && controlContext != ControlContext.MENU && !padScheme) list.add(phoneKeysHandle)
        // While editing, every context button is shown so it can be placed.
        if (editing && !controlContext.flying) {
            // Editing returns here, so the state-driven additions below never apply while editing.
            list.addAll(if (controlContext == ControlContext.ON_FOOT)
                listOf(special, interact, detonate, zoomIn, zoomOut, weaponPrev, weaponNext, leftFire, flashlight, talk)
            else listOf(special, interact, detonate, towHook, towArmUp, towArmDown, roof))
            return list
        }
        if (onFoot && !controlContext.flying) {
            if (hints.specialShown && !aimToggled) list.add(special)
            if (hints.canDetonate || hints.helpDetonate) list.add(detonate)
            if (asksInteract && !aimToggled) list.add(interact)
            if (controlContext == ControlContext.ON_FOOT && aimToggled) list.addAll(listOf(zoomIn, zoomOut, flashlight))
            if (controlContext == ControlContext.ON_FOOT) list.add(talk)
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

    internal fun isStick(r: Role) = r is Role.MoveStick || r is Role.Steer
    private fun endTouch(id: Int) {
        lastPos.remove(id)
        // This runs before the role lookup, so a touch with no role can still open the full map if
        // it lifts within 0.3 s of its map tap.
        mapTaps.remove(id)?.takeIf { now() - it.first < 0.3 }?.let { openFullMap() }
        val r = roles.remove(id) ?: return
        dragOrigins.remove(id)
        when (r) {
            is Role.Btn -> { r.button.pressed = false; setModKeys(r.button, false)
                // Releasing enter resets the hold-to-exit timer and its progress ring, so the next
                // hold starts from zero.
                if (r.button === enter) { exitHoldStart = null; enter.progress = 0f } }
            is Role.FireLook -> { r.button.pressed = false
                if (r.button === fire || r.button === driveBy) fireStartedAt = null
                // Releasing aim leaves lastFireTime alone. Every other fire/look button stamps it.
                if (r.button !== aim) lastFireTime = now() }
            is Role.WheelPoint -> {}
            is Role.WeaponWheel -> { weapons.pressed = false; updateVisibility() }
            is Role.CharacterWheel -> switcher.pressed = false
            is Role.RadioWheel -> { radio.pressed = false; if (now() - r.since < 0.25) pulse(32768, 0.1) }
            is Role.Look -> lookStick.end()
            is Role.PlaneStick -> rightStick.end()
            is Role.MoveStick, is Role.Steer -> { moveStick.end(); sprintSince = null; setSprintLatched(false) }
        }
    }

    // Applies the pending swipe travel to the camera; a mode switch or an unavailable swipe camera discards it.
    private fun flushCameraTravel() {
        // A mode change drops travel gathered under the old mode, so it is never scaled by the
        // other mode's sensitivity.
        val mode = GameSettings.cameraTouchMode.also { if (it != lastCameraMode) { clearCameraTravel(); lastCameraMode = it } }
        noteSwipeState(mode)
        // Travel is discarded rather than kept while a selection wheel is held, so the camera does
        // not jump when the wheel is released.
        if (!swipeCameraEnabled || has(::isSelectionWheel)) { clearCameraTravel(); return }
        val scale = (if (mode == GameSettings.CameraTouchMode.SWIPE_MOUSE) {
            if (aiming) GameSettings.mouseAimSensitivity else GameSettings.mouseLookSensitivity
        } else {
            if (aiming) GameSettings.swipeAimSensitivity else GameSettings.swipeLookSensitivity
        }).toFloat()
        val dx = pendingCameraTravel.x * scale
        val dy = pendingCameraTravel.y * scale
        // Travel is cleared before the zero check, so each bit of travel is applied at most once.
        pendingCameraTravel.set(0f, 0f)
        if (dx == 0f && dy == 0f) return
        when (mode) {
            GameSettings.CameraTouchMode.STICK -> {}
            // The pad path takes y with the opposite sign to the mouse path.
            GameSettings.CameraTouchMode.SWIPE_PAD -> Input.queueCameraSwipe(dx, -dy)
            GameSettings.CameraTouchMode.SWIPE_MOUSE -> {
                // Clamping to ±1600 bounds one flush's motion. toInt truncates toward zero, so 2.7
                // sends 2 and carries 0.7, and -2.7 sends -2 and carries -0.7.
                val mx = (dx + fractionalMousePixels.x).coerceIn(-1600f, 1600f)
                val my = (dy + fractionalMousePixels.y).coerceIn(-1600f, 1600f)
                val pixelX = mx.toInt(); val pixelY = my.toInt()
                // With the carry, slow swipes still move the mouse. Two flushes of 0.6 send
                // nothing and then 1, carrying 0.2.
                fractionalMousePixels.set(mx - pixelX, my - pixelY) // carry the remainder
                if (pixelX != 0 || pixelY != 0) Input.mouseInput(pixelX, pixelY, mouseButtons)
            }
        }
    }

    // Area of the in-game phone inside the centered 16:9 game frame.
    private fun gamePhoneRect(): RectF {
        // This is the largest 16:9 frame that fits. On a 2400x1080 view it is 1920x1080, centred
        // with left edge 240.
        val frameWidth = min(width.toFloat(), height * 16f / 9)
        val frameHeight = min(height.toFloat(), width * 9f / 16)
        val halfWidth = frameWidth / 2f
        val halfHeight = frameHeight / 2f
        val frame = RectF(width / 2f - halfWidth, height / 2f - halfHeight, width / 2f + halfWidth,
            height / 2f + halfHeight)
        if (hints.phoneCamera) {
            return RectF(frame.left + frame.width() * 0.4f, frame.top + frame.height() * 0.36f,
                frame.left + frame.width() * 0.75f, frame.top + frame.height() * 0.73f)
        }
        return RectF(frame.left + frame.width() * 0.53f, frame.top + frame.height() * 0.3f,
            frame.left + frame.width() * 0.74f, frame.top + frame.height() * 0.94f)
    }

    private val asksInteract get() = hints.helpContext || hints.contextPrompt

    private val helpAsked: Set<Int>
        get() = if (!hints.helpShown) emptySet() else buildSet {
            (0 until 18).filter { hints.helpInputs and (1 shl it) != 0 }.forEach { add(218 + it) }
            if (hints.helpExit) add(75)
        }
    private val cameraSwipeAvailable
        get() = controlContext != ControlContext.MENU && !phoneDock && !gamePhoneOut &&
                !promptActive && !controlContext.flying && !hints.phoneBrowser && !helpAsksRightStick
    private val swipeCameraEnabled get() = GameSettings.cameraTouchMode != GameSettings.CameraTouchMode.STICK && cameraSwipeAvailable
    /**
     * While help asks for 220 or 221, swipe camera turns off so the right stick stays usable.
     */
    private val helpAsksRightStick get() = helpAsked.any { it == 220 || it == 221 }

    private val phoneKeys get() = listOf(up, down, left, right, accept, back, phoneOption)

    /**
     * Devices narrower than 600 dp on their smallest side count as phones.
     */
    private val phoneScreen get() = resources.configuration.smallestScreenWidthDp < 600

    private val planeStickEnabled
        get() = controlContext == ControlContext.PLANE && GameSettings.airplaneRightStick && !phoneDock &&
                !promptActive && !editing

    private val scriptMenu get() = (menuPolled || frontendScreen) && controlContext != ControlContext.MENU && !phoneDock

    private val taxiRide get() = hints.passenger && hints.taxiMenu && hints.vehicleModel == ControlStyle.taxi

    private fun haptic() = performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    /**
     * Menu buttons are never player-hidden. Phone keys stay visible while docked even if the
     * layout hides them.
     */
    private fun hiddenByPlayer(button: ControlButton) = controlContext != ControlContext.MENU && (!phoneDock || button !in phoneKeys) && ControlsLayout.isHidden(layoutGroup, button.name)

    // Upper-cased '~'-separated tokens that name inputs.
    private fun inputTokens(text: String): Set<String> =
        text.split('~').map { it.uppercase(Locale.ROOT) }.filter { it.startsWith("INPUT") || it.startsWith("PAD_") }.toSet()

    internal fun isSelectionWheel(r: Role) = r is Role.WeaponWheel || r is Role.CharacterWheel || r is Role.RadioWheel
    private fun has(check: (Role) -> Boolean) = roles.values.any(check)
}
