package site.alrevo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class TouchControls @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var aimToggled = false
    var characterSwitchEnabled = false
    var controllerOnly = false

    private var driveAimLatched = false
        set(v) {
            val was = field
            field = v
            driveAim.active = v
            // Only a real change notifies, so setting the same value twice reports once.
            if (v != was) noteVehicleLatch()
        }

    private var duckLatched = false
        set(v) {
            val was = field
            field = v
            duck.active = v
            if (v != was) noteVehicleLatch()
        }

    var editing = false
    private var fireStartedAt: Double? = null
    private var fullMapRequestedAt: Double? = null
    var highlighted: ControlButton? = null

    private var hudHidden = false
        set(v) {
            // Setting the same value again skips the visibility update.
            if (v != field) {
                field = v
                hideHud.active = v
                updateVisibility()
            }
        }

    private var latchedSprinting = false
    var modsActive = false
    private var mouseButtons = 0
    var padScheme = false
    private var phoneDock = false
    private var promptActive = false
    private var shiftHeld = false

    private var sprintLatched = false
        set(v) {
            field = v
            sprint.active = v
        }

    var openSettings: () -> Unit = {}
    var openMods: () -> Unit = {}
    var hintsChanged: (String) -> Unit = {}
    var context2 = ControlContext.ON_FOOT

    private val density = resources.displayMetrics.density
    private val roles = HashMap<Int, Role>()
    private val moveStick = FloatingStick()
    private val rightStick = FloatingStick()
    private val lookStick = FloatingStick()
    private var pendingCameraTravel = PointF()
    private var hints: ControlHints

    // MARK: - Buttons.
    private val fire: ControlButton
    private val leftFire: ControlButton
    private val sprint: ControlButton
    private val enter: ControlButton
    private val driveBy: ControlButton
    private val driveAim: ControlButton
    private val duck: ControlButton
    private val hideHud: ControlButton
    private val mods: ControlButton
    private val up: ControlButton
    private val accept: ControlButton
    private val back: ControlButton
    private val promptOption: ControlButton
    private val bothTriggers: ControlButton

    private val missionButtons: List<MissionButton>

    // Rising-edge memory of polled controller buttons.
    private var polledMission = setOf<Int>()

    // Mission inputs seen recently.
    private var recentMission = setOf<Int>()

    private val baseButtons: List<ControlButton>
    private var allButtons: List<ControlButton>
    private var modButtons: List<Pair<ControlButton, ModButton>>

    private val modButtonsChanged: () -> Unit = {
        reloadModButtons()
    }

    private var visible: List<ControlButton>
    private val promptButtons: Map<String, List<String>>
    private var helpTokens: Set<String>
    private var lastPromptLog: String? = null
    private val lastPos: HashMap<Int, PointF>
    private val painter: ControlPainter

    private fun reloadModButtons() {
        modButtons = ModButton.all.map { ControlButton("mod." + it.id, it.icon, it.label) to it }
        allButtons = baseButtons + modButtons.map { it.first }
        updateVisibility()
    }

    private fun safeArea(): RectF {
        val cutout = rootWindowInsets?.displayCutout
        return RectF(
            (cutout?.safeInsetLeft ?: 0).toFloat(),
            (cutout?.safeInsetTop ?: 0).toFloat(),
            width.toFloat() - (cutout?.safeInsetRight ?: 0),
            height.toFloat() - (cutout?.safeInsetBottom ?: 0))
    }

    private fun sendKeyboardMouseEquivalents(state: PadState) {
        var buttons = 0
        var shift = false
        if (experimentalMouseLookActive) {
            when (context2) {
                ControlContext.ON_FOOT -> {
                    // Left trigger sets value 2 and right trigger adds 1, so both triggers past
                    // half travel give 3.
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
                    // The drive-by adds the left mouse bit only after it has been held more than
                    // 0.12 seconds since fireStartedAt; a quick tap sends the aim bit alone.
                    if (driveBy.pressed && started != null && now() - started > 0.12) buttons = buttons or 1
                }
                else -> {}
            }
        }
        // Reports again on every poll while any mouse button is held; after a release, one report
        // with 0 goes out and then nothing until a button is pressed again.
        if (buttons != mouseButtons || buttons != 0) Input.mouseInput(0, 0, buttons)
        mouseButtons = buttons
        if (shift != shiftHeld) {
            shiftHeld = shift
            // Windows virtual-key codes for Shift and left Shift.
            Input.setKey(16, shift)
            Input.setKey(160, shift)
        }
    }

    private fun setModKeys(button: ControlButton, down: Boolean) {
        // Buttons that are not mod buttons return with no key sent.
        val mod = modButtons.firstOrNull { it.first === button }?.second ?: return
        // Keys are pressed in order and released in reverse order.
        for (key in if (down) mod.keys else mod.keys.reversed())
            Input.asiSetKey(ModKeyRemap.pressed(mod.mod, key), down)
    }

    private fun shownMissionButtons(list: List<ControlButton>): List<ControlButton> {
        // Mission buttons appear only outside menus, with the phone undocked, and while a prompt,
        // help or script menu is active.
        if (context2 == ControlContext.MENU || phoneDock || !(promptActive || hints.helpShown || scriptMenu))
            return emptyList()
        // Mission inputs already reachable through a visible button.
        val covered = LinkedHashSet<Int>()
        if (accept in list) covered.add(223)
        if (back in list) covered.add(225)
        if (promptOption in list) covered.add(224)
        if (up in list) covered += listOf(232, 233, 234)
        if (enter in list) covered.add(75)
        // When both inputs of either pair are polled together, 228 and 229 count as covered and
        // the combined bothTriggers button is shown instead.
        val bothPolled =
            polledMission.containsAll(listOf(228, 229)) || polledMission.containsAll(listOf(207, 208))
        if (bothPolled) covered += listOf(228, 229)
        val asked = helpAsked
        // Help-only buttons need their input in helpAsked; the others need some input seen
        // recently that no visible button already covers.
        val wanted: (MissionButton) -> Boolean = { m ->
            if (m.helpOnly) m.input in asked
            else m.inputs.any { it in recentMission && it !in covered }
        }
        return (if (bothPolled) listOf(bothTriggers) else emptyList()) +
            missionButtons.filter { wanted(it) && it.input !in covered }.map { it.button }
    }

    private fun thumbArea(safe: RectF): RectF {
        val dock = 466 * density
        // With density 2 the dock is 932 px, so the safe area is kept whole until it is taller
        // than 972 px.
        return if (phoneScreen || safe.height() <= dock + 20 * density) safe
        else RectF(safe.left, safe.bottom - dock, safe.right, safe.bottom)
    }

    private fun trackCameraSwipe(px: Float, py: Float, x: Float, y: Float) {
        // Drags that belong to a stick, steering or menu-scroll role never move the camera.
        if (!swipeCameraEnabled || has {
                it is Role.KmStick ||
                    it is Role.PlaneStick ||
                    it is Role.BikeSteer ||
                    it is Role.MenuScroll
            }) return
        // Travel is kept in dp so the same swipe turns the camera equally on any screen density.
        pendingCameraTravel.x += (x - px) / density
        pendingCameraTravel.y += (y - py) / density
    }

    private fun updatePromptGlow() {
        val help = hints.helpShown && !editing && GameSettings.highlightPromptedButtons
        val lit = LinkedHashSet<String>()
        if (help)
            // Help names with no entry in promptButtons light nothing.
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
        // hintsChanged fires only when the text differs from the last one sent.
        if (line != lastPromptLog) {
            lastPromptLog = line
            hintsChanged("Prompted buttons: $line")
        }
    }

    fun button(named: String): ControlButton? = allButtons.firstOrNull { it.name == named }

    fun editableButton(x: Float, y: Float): ControlButton? = buttonAt(x, y)

    val aiming: Boolean
        get() = aimToggled || fire.pressed || leftFire.pressed || driveBy.pressed

    val experimentalMouseLookActive: Boolean
        get() = swipeCameraEnabled &&
            GameSettings.cameraTouchMode == GameSettings.CameraTouchMode.SWIPE_MOUSE &&
            !has {
                it is Role.Look ||
                    it is Role.FlightMouse ||
                    ((it is Role.KmStick || it is Role.PlaneStick) &&
                        GameSettings.positionalStickAimsCamera)
            }

    val flyingWithRightStick: Boolean
        get() = has { it is Role.PlaneStick }

    val layoutGroup: String
        get() = when {
            padScheme -> "pad"
            context2 == ControlContext.ON_FOOT -> "foot"
            else -> "vehicle"
        }

    val modsButtonFrame: RectF?
        get() = if (mods in visible) mods.frame else null

    val showingPrompt: Boolean
        get() = promptActive

    val tvCouch: Boolean
        get() = context2 == ControlContext.ON_FOOT && !promptActive && !scriptMenu && !taxiRide &&
            helpAsked.any { it == 218 || it == 219 }

    fun normalized(x: Float, y: Float): Pair<Double, Double> {
        val f = safeArea()
        // Clamped to the safe area, so both values lie in 0 to 1; with left 40 and width 1000, x =
        // 540 gives 0.5.
        return ((x.coerceIn(f.left, f.right) - f.left) / f.width()).toDouble() to
            ((y.coerceIn(f.top, f.bottom) - f.top) / f.height()).toDouble()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reloading on attach picks up mod buttons changed while detached.
        ModButton.changed.add(modButtonsChanged)
        reloadModButtons()
    }

    override fun onDetachedFromWindow() {
        // The listener is removed so the shared change list no longer calls into this view.
        ModButton.changed.remove(modButtonsChanged)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        for (stick in listOf(moveStick, lookStick, rightStick)) painter.stick(canvas, stick)
        val animating = painter.buttons(canvas, allButtons)
        highlighted?.takeIf { it in visible }?.let { painter.highlight(canvas, it) }
        // Redraws are requested only while the painter reports an animation.
        if (animating) postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        layoutControls()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While editing, touches are left unconsumed for other views to handle.
        if (editing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val x = event.getX(index)
                val y = event.getY(index)
                // In controller-only mode, touches that miss every button are not handled here.
                // Returning false on ACTION_DOWN with no active roles gives up the whole gesture,
                // while later pointers are still consumed.
                if (controllerOnly && buttonAt(x, y) == null)
                    return event.actionMasked != MotionEvent.ACTION_DOWN || roles.isNotEmpty()
                beginTouch(event.getPointerId(index), x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                endTouch(event.getPointerId(event.actionIndex))
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                val id = event.getPointerId(i)
                // The previous point comes from the first historical sample, then the last
                // recorded position, and otherwise the current point, which gives a zero delta.
                val px = if (event.historySize > 0) event.getHistoricalX(i, 0) else lastPos[id]?.x ?: event.getX(i)
                val py = if (event.historySize > 0) event.getHistoricalY(i, 0) else lastPos[id]?.y ?: event.getY(i)
                moveTouch(id, px, py, event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_CANCEL -> for (i in 0 until event.pointerCount) endTouch(event.getPointerId(i))
        }
        // Recorded after handling, so the next move event measures from here.
        for (i in 0 until event.pointerCount) lastPos[event.getPointerId(i)] = PointF(event.getX(i), event.getY(i))
        invalidate()
        return true
    }

    fun openFullMap() {
        // Repeated taps are ignored while fullMapRequestedAt is set.
        if (fullMapRequestedAt != null) return
        fullMapRequestedAt = now()
        pulse(2048, 0.12)
        hintsChanged("Minimap tapped: opening the full-screen map.")
    }
}
