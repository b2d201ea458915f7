package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.view.View

class TouchControls(context: Context) : View(context) {
    var characterSwitchEnabled = false
        set(value) {
            if (value != field) {
                field = value
                updateVisibility()
            }
        }
    var controllerOnly = false
        set(value) {
            if (value != field) {
                field = value
                reset(false)
                updateVisibility()
            }
        }
    var modsActive = false
        set(value) {
            if (value != field) {
                field = value
                updateVisibility()
            }
        }
    var padScheme = false
        set(value) {
            if (value != field) {
                field = value
                updateVisibility()
            }
        }
    var editing = false
    var highlighted: ControlButton? = null
    private var gamePhoneOut = false
    private var phoneDock = false
    private var phoneRequestedAt: Double? = null
    var openMods: () -> Unit = {}
    var openSettings: () -> Unit = {}
    var hintsChanged: (String) -> Unit = {}
    private var context2 = ControlContext.ON_FOOT
    private var aimToggled = false
    private var mouseButtons = 0
    private val roles = HashMap<Int, Role>()
    private val moveStick = FloatingStick()
    private val rightStick = FloatingStick()
    private val lookStick = FloatingStick()
    private val dragOrigins = HashMap<Int, Pair<PointF, PointF>>()
    private var planeThrottle = 0.0f
    private var shiftHeld = false
    private var hints: ControlHints
    private var fireStartedAt: Double? = null
    private var exitHoldStart: Double? = null
    private var lastDockInput = 0.0
    private var sprintSince: Double? = null
    private val aim: ControlButton
    private val enter: ControlButton
    private val weapons: ControlButton
    private val switcher: ControlButton
    private val special: ControlButton
    private val radio: ControlButton
    private val missionButtons: List<MissionButton>
    private var polledMission: Set<Int> = emptySet()
    private var menuPolled = false
    private var menuPolledAt: Double
    private val missionAskedAt = HashMap<Int, Double>()
    private val missionButtonHold: Double
    private var recentMission: Set<Int> = emptySet()
    private var promptSince: Double? = null
    private var frontendSince: Double? = null
    private var frontendScreen = false
    private var rightStickWasAsked = false
    private var gamePaused = false
    private var promptActive = false
    private var promptInputsLogged: String? = null
    private var promptInputsLate = false
    private var helpTokens: Set<String> = emptySet()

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
        // Iterates over a copy because the loop reassigns and removes entries in roles.
        for ((finger, role) in roles.toMap()) {
            when (role) {
                is Role.MoveStick, is Role.Steer -> if (keepSticks) continue else if (keepStickFinger) {
                    // context2 still holds the previous context here, because updateContext resets
                    // before assigning the new one. A finger that was steering while driving
                    // becomes a move stick, and the reverse.
                    roles[finger] = if (context2.driving) Role.MoveStick else Role.Steer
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
            // Every role is dropped except the stick fingers skipped by continue above.
            roles.remove(finger)
        }
        aimToggled = false
        aim.active = false
        setDriveAimLatched(false)
        setDuckLatched(false)
        fireStartedAt = null
        exitHoldStart = null
        enter.progress = 0f
        sprintSince = null
        moveStick.sprinting = false
        setSprintLatched(false)
        dragOrigins.clear()
        invalidate()
    }

    fun updateContext(vehicle: Int, pauseMenu: Boolean) {
        val newContext = ControlContext.of(vehicle, pauseMenu)
        if (newContext == context2) return
        // Stick fingers carry over only when switching between driving and not driving, never into
        // flight or the menu.
        reset(false, keepStickFinger = !newContext.flying && newContext != ControlContext.MENU && newContext.driving != context2.driving)
        context2 = newContext
        // The dock never stays open in the menu or while the game phone is away.
        if (newContext == ControlContext.MENU || !gamePhoneOut) phoneDock = false
        updateVisibility()
    }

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
                // The phone coming out drops any pending request and starts the dock idle time
                // from now.
                lastDockInput = now
            } else if (wasDockPadOn) {
                phoneDock = false
            }
            // Resets only when the dock state actually flipped, and keeps held sticks so movement
            // is not cut.
            if (context2 != ControlContext.MENU && phoneDock != wasDockPadOn) reset(false, keepSticks = true)
            hintsChanged(
                "Touch layout: phone ${if (phoneOut) "out" else "away"}, dock ${
                    if (phoneDock) "open" else "closed"
                }"
            )
            updateVisibility()
        }
        val promptByControl = pauseBit && context2 != ControlContext.MENU
        // Bit 0x10 suppresses any prompt. Otherwise 0x01 without 0x04, or 0x08, or a pause outside
        // the menu raises one.
        val controlPrompt = status and 0x10 == 0 && ((status and 0x01 != 0 && status and 0x04 == 0) ||
                status and 0x08 != 0 || promptByControl)
        // Keeps the time the condition first held and goes null as soon as it drops, so any gap
        // restarts the wait. First seen at 10.0 means active only after 10.6.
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
        // Scans at most twice, after 3 s and again after 10 s. The second pass sets
        // promptInputsLate, which stops further scans until the prompt changes.
        if (promptActive && since != null && now - since > (if (promptInputsLogged == null) 3.0 else 10.0) && !promptInputsLate) {
            val read = (0 until 360).filter { Input.inputReadWithin(it, 1500.0) }.joinToString(",")
            // The second scan is reported only if its result differs from the first.
            if (read != promptInputsLogged) {
                hintsChanged("Prompt: scripts read inputs ${read.ifEmpty { "none" }}")
            }
            if (promptInputsLogged != null) promptInputsLate = true
            promptInputsLogged = read
        }
    }

    fun updateHints(next: ControlHints) {
        // Only these fields count as a change. Other field updates skip both the hint message and
        // updateVisibility.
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
        // Help text is read again only when the hash changes. A zero hash or no text leaves no
        // tokens.
        if (next.helpHash != hints.helpHash) helpTokens = if (next.helpHash != 0) Input.readHelpText()?.let { inputTokens(it) } ?: emptySet() else emptySet()
        hints = next
        special.active = next.specialActive
        // While the special is active its bar shows empty instead of the fill.
        special.progress = if (next.specialActive) 0f else next.specialFill
        if (changed) updateVisibility()
    }

    fun updateMissionInputs(read: (Int) -> Boolean, polled: (Int) -> Boolean) {
        val now = now()
        val cardinals = missionButtons.flatMap { it.inputs }.toSet()
        val axes = cardinals + listOf(218, 219, 220, 221, 187, 188, 189, 190, 19, 39)
        val polledInputs = axes.filter(polled).toSet() + helpAsked
        // The frontend screen needs both inputs read with the phone away, held for at least 0.6 s.
        val frontend = read(187) && read(188) && !gamePhoneOut
        val frontendSinceValue = if (frontend) frontendSince ?: now else null
        frontendSince = frontendSinceValue
        val onFrontend = frontend && now - (frontendSinceValue ?: now) >= 0.6
        if (helpAsksRightStick != rightStickWasAsked) {
            val rightStickAsked = helpAsksRightStick
            rightStickWasAsked = rightStickAsked
            hintsChanged("Touch layout: the right side is " + if (rightStickAsked) "the right stick (the help asks for it)" else "the camera again")
        }
        // Asked inputs are recorded only outside the menu and dock during a prompt, help or script
        // menu. Otherwise they are forgotten at once.
        if (context2 != ControlContext.MENU && !phoneDock && (promptActive || hints.helpShown || scriptMenu)) {
            for (input in (polledInputs intersect cardinals)) missionAskedAt[input] = now
        } else {
            missionAskedAt.clear()
        }
        val recentAsked = missionAskedAt.filterValues { now - it < missionButtonHold }
        // Pressed mission buttons stay in the recent set after their hold time runs out.
        val recent = recentAsked.keys + missionButtons.filter { it.button.pressed }.map(MissionButton::input)
        if (polledInputs.containsAll(listOf(187, 188))) menuPolledAt = now
        // The menu stays flagged for 0.8 s after both inputs were last polled together.
        val menuNow = now - menuPolledAt < 0.8
        if (polledInputs != polledMission || recent != recentMission || onFrontend != frontendScreen || menuNow != menuPolled) {
            // Captured before the state changes so the message fires only when the script menu
            // flips.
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
}
