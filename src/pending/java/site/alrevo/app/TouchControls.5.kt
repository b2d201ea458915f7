package site.alrevo.app

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import kotlin.math.max
import kotlin.math.min

// The on-screen touch HUD.
class TouchControls(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private var controlContext = ControlContext.ON_FOOT
    private var controllerOnly = false
    private var padScheme = false
    private var modsActive = false
    private var phoneDock = false
    private var editing = false
    private val moveStick = FloatingStick()
    private val rightStick = FloatingStick()
    private val lookStick = FloatingStick()

    private lateinit var hints: ControlHints
    private lateinit var fire: ControlButton
    private lateinit var aim: ControlButton
    private lateinit var leftFire: ControlButton
    private lateinit var jump: ControlButton
    private lateinit var sprint: ControlButton
    private lateinit var enter: ControlButton
    private lateinit var weapons: ControlButton
    private lateinit var reload: ControlButton
    private lateinit var cover: ControlButton
    private lateinit var crouch: ControlButton
    private lateinit var switcher: ControlButton
    private lateinit var special: ControlButton
    private lateinit var interact: ControlButton
    private lateinit var detonate: ControlButton
    private lateinit var zoomIn: ControlButton
    private lateinit var zoomOut: ControlButton
    private lateinit var weaponPrev: ControlButton
    private lateinit var weaponNext: ControlButton
    private lateinit var flashlight: ControlButton
    private lateinit var talk: ControlButton
    private lateinit var gas: ControlButton
    private lateinit var brake: ControlButton
    private lateinit var handbrake: ControlButton
    private lateinit var bikeJump: ControlButton
    private lateinit var steerLeft: ControlButton
    private lateinit var steerRight: ControlButton
    private lateinit var driveBy: ControlButton
    private lateinit var driveAim: ControlButton
    private lateinit var duck: ControlButton
    private lateinit var horn: ControlButton
    private lateinit var lookBack: ControlButton
    private lateinit var vehicleWeapon: ControlButton
    private lateinit var towHook: ControlButton
    private lateinit var leanBack: ControlButton
    private lateinit var leanForward: ControlButton
    private lateinit var roof: ControlButton
    private lateinit var detachTrailer: ControlButton
    private lateinit var nextSong: ControlButton
    private lateinit var towArmUp: ControlButton
    private lateinit var towArmDown: ControlButton
    private lateinit var dive: ControlButton
    private lateinit var surface: ControlButton
    private lateinit var airFire: ControlButton
    private lateinit var gear: ControlButton
    private lateinit var throttleUp: ControlButton
    private lateinit var throttleDown: ControlButton
    private lateinit var yawLeft: ControlButton
    private lateinit var yawRight: ControlButton
    private lateinit var camera: ControlButton
    private lateinit var phone: ControlButton
    private lateinit var pause: ControlButton
    private lateinit var settings: ControlButton
    private lateinit var hideHud: ControlButton
    private lateinit var mods: ControlButton
    private lateinit var lights: ControlButton
    private lateinit var radio: ControlButton
    private lateinit var up: ControlButton
    private lateinit var down: ControlButton
    private lateinit var left: ControlButton
    private lateinit var right: ControlButton
    private lateinit var accept: ControlButton
    private lateinit var back: ControlButton
    private lateinit var phoneOption: ControlButton
    private lateinit var phoneKeysHandle: ControlButton
    private lateinit var taxiHurry: ControlButton
    private lateinit var taxiStop: ControlButton
    private lateinit var promptOption: ControlButton
    private lateinit var bothTriggers: ControlButton
    private lateinit var tabLeft: ControlButton
    private lateinit var tabRight: ControlButton
    private lateinit var missionButtons: List<MissionButton>
    private lateinit var modButtons: List<Pair<ControlButton, ModButton>>
    private lateinit var visible: List<ControlButton>

    private fun layoutControls() {
        // Until the view is measured, every fraction below would divide by a zero width or height.
        if (width == 0 || height == 0) return
        val safe = safeArea()
        val thumbs = thumbArea(safe)
        // Thumb-area size in dp against an 832x407 reference, capped at 1.25 and floored at 0.80,
        // then multiplied by the user scale and density. For example, a 1040x407 dp area gives
        // min(1.25, 1.25, 1.0) = 1.0, so at density 3 one layout unit is 3 px.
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
        rightStick.idleOrigin = if (getPlaneStickEnabled()) thumbPoint(thumbs, 0.80f, 0.60f) else null

        // Square button, positioned in the thumb area or, if safeRelative, in the safe area.
        fun place(button: ControlButton, x: Float, y: Float, size: Float, safeRelative: Boolean = false) {
            // Buttons never shrink below 44 dp. For example, size 44 at the 0.80 floor gives 35.2
            // dp, which is raised to 44 dp.
            val size = maxOf(44f * density, base * size)
            val point = if (safeRelative) pointIn(safe, x, y) else thumbPoint(thumbs, x, y)
            button.place(point.x, point.y, size, size)
        }

        fun pedal(button: ControlButton, x: Float, y: Float, width: Float, height: Float) {
            val point = thumbPoint(thumbs, x, y)
            // Pedals are rectangular and, unlike place(), have no minimum size.
            button.place(point.x, point.y, width * base, height * base)
        }

        val hudOrder = listOf(hideHud, radio, nextSong, lights, camera, phone, pause, settings, mods)
        // In controller-only play outside editing, this fixed set is laid out whether or not it is
        // in visible.
        val hudVisible = if (controllerOnly && !editing) {
            listOf(camera, phone, pause, settings) + if (modsActive) listOf(mods) else emptyList()
        } else {
            visible
        }.let { entries -> hudOrder.filter { it in entries } }
        // Centred row with a 54-unit pitch. Four buttons sit at offsets -1.5, -0.5, 0.5 and 1.5
        // pitches from 0.50.
        hudVisible.forEachIndexed { index, button ->
            place(button, 0.50f + (index - (hudVisible.size - 1) / 2f) * 54f * base / safe.width(), 0.08f, 40f, true)
        }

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

        pedal(gas, 0.905f, 0.72f, 74f, 108f)
        pedal(brake, 0.775f, 0.80f, 74f, 78f)
        place(handbrake, 0.79f, 0.52f, 56f)
        place(steerLeft, 0.08f, 0.65f, 80f)
        place(steerRight, 0.215f, 0.65f, 80f)
        place(leanBack, 0.1475f, 0.54f, 52f)
        place(leanForward, 0.1475f, 0.76f, 52f)
        place(driveBy, 0.655f, 0.50f, 58f)
        // driveBy and bikeJump share a spot, as do weapons and vehicleWeapon, towHook and
        // detachTrailer, roof and towArmUp, back and taxiStop, and phoneOption and promptOption. A
        // context showing both of a pair stacks them.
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

        // One pixel offset is converted separately per axis, so all four arms sit the same pixel
        // distance from centre in a non-square area.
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
        // 90 units left of the game's phone, with no clamp to the screen edge.
        phoneKeysHandle.place(gamePhone.left - 90f * base, gamePhone.centerY(), handleSize, handleSize)

        // bothTriggers always comes first, then the mission buttons in list order. Only visible
        // ones take a slot, so the row stays centred.
        val triggers = listOf(bothTriggers) + missionButtons.map { it.button }
        val shownTriggers = triggers.filter { it in visible }
        val triggerSpacing = 60f * base / safe.width()
        shownTriggers.forEachIndexed { index, button ->
            place(button, 0.50f + (index - (shownTriggers.size - 1) / 2f) * triggerSpacing, 0.27f, 52f)
        }
        place(tabLeft, 0.05f, 0.12f, 46f, true)
        place(tabRight, 0.95f, 0.12f, 46f, true)
        val modControls = modButtons.map { it.first }.filter { it in visible }
        modControls.forEachIndexed { index, button ->
            if (padScheme) {
                // Pad scheme fills rows of four across. Index 5 lands at (0.63, 0.38).
                place(button, 0.56f + (index % 4) * 0.07f, 0.26f + (index / 4) * 0.12f, 46f)
            } else {
                // Otherwise it fills columns of four downward. Index 5 lands at (0.375, 0.38).
                place(button, 0.30f + (index / 4) * 0.075f, 0.24f + (index % 4) * 0.14f, 46f)
            }
        }

        // Apply saved position and scale edits. Skipped in the menu, and for the phone keys while
        // the phone is docked.
        if (controlContext != ControlContext.MENU) {
            // This must run after the default placement. The saved scale multiplies the default
            // frame just set, so re-running layout does not compound it. Position is a safe-area
            // fraction, with a 36 dp minimum side.
            for (button in visible) {
                if (phoneDock && button in getPhoneKeys()) continue
                val saved = ControlsLayout.entry(getLayoutGroup(), button.name) ?: continue
                val w = max(36f * density, button.frame.width() * saved.scale.toFloat())
                val h = max(36f * density, button.frame.height() * saved.scale.toFloat())
                val point = pointIn(safe, saved.x.toFloat(), saved.y.toFloat())
                button.place(point.x, point.y, w, h)
            }
        }
        // Runs last so docked phone keys override everything placed above.
        if (phoneDock && controlContext != ControlContext.MENU) placePhoneKeys(base, safe)
    }

    // Screen rectangle of the minimap, honouring the saved minimap position and scale.
    private fun minimapRect(): RectF {
        val viewportW = width.toFloat()
        val viewportH = height.toFloat()
        // The map area is at most 16:9 wide and centred horizontally. For 2400x1080, mapSize is
        // 1920 and the left edge is 240.
        val mapSize = min(viewportW, viewportH * 16f / 9f)
        val rect = RectF(viewportW / 2f - mapSize / 2f, 0f, viewportW / 2f + mapSize / 2f, viewportH)
        val layout = GameSettings.minimapLayout
        // At scale 1 in a 1920x1080 area, this gives about 204 px tall and 288 px wide, anchored
        // at the bottom edge.
        val heightPx = layout.scale.toFloat() * 0.188888f * rect.height()
        val widthPx = layout.scale.toFloat() * 0.15f * rect.width()
        val left = rect.left + rect.width() * (layout.dx.toFloat() - 0.0045f)
        val bottom = rect.bottom + rect.height() * (layout.dy.toFloat() + 0.002f)
        return RectF(left, bottom - heightPx, left + widthPx, bottom)
    }

    private fun modButtonShows(spec: ModButton): Boolean = when (spec.show) {
        ModButton.Show.ALWAYS -> true
        ModButton.Show.VEHICLE -> controlContext != ControlContext.ON_FOOT
        // While editing, every model-bound button shows in any vehicle context so it can be
        // positioned.
        ModButton.Show.MODEL -> controlContext != ControlContext.ON_FOOT && (editing || hints.vehicleModel == spec.model)
    }

}
