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

class TouchControls(context: Context) : View(context) {
    val density = resources.displayMetrics.density
    private var context = ControlContext.ON_FOOT

    var hintsChanged: (String) -> Unit = {}

    private class MissionButton(
        val input: Int,
        val button: ControlButton,
        val pad: Int?,
        val trigger: Int,
        val menuInput: Int? = null,
        val helpOnly: Boolean = false,
        val also: List<Int> = emptyList(),
    ) {
        val inputs: List<Int>
            get() = listOf(input) + listOfNotNull(menuInput) + also
    }

    /** What a touch can grab. */
    private sealed class Role {
        object Look : Role()
        object MoveStick : Role()
        object Steer : Role()
        object PlaneStick : Role()
        data class Btn(val button: ControlButton) : Role()
        data class FireLook(val button: ControlButton) : Role()
        data class RadioWheel(val start: PointF, var current: PointF, val since: Double) : Role()
        data class CharacterWheel(val start: PointF, var current: PointF) : Role()
        data class WeaponWheel(val start: PointF, var current: PointF) : Role()
        data class WheelPoint(var point: PointF) : Role()
    }

    private val roles = HashMap<Int, Role>()
    private val rightStick = FloatingStick()
    private var planeThrottle = 0f

    private val fire: ControlButton
    private val enter: ControlButton
    private val gas: ControlButton
    private val driveAim: ControlButton
    private val duck: ControlButton
    private val hideHud: ControlButton
    private val accept: ControlButton
    private val back: ControlButton
    private val phoneOption: ControlButton
    private val missionButtons: List<MissionButton>
    private var lastMissionLog: String? = null

    private var allButtons = listOf<ControlButton>()
    private var visible = listOf<ControlButton>()
    private var engineHUDHidden = false
    var controllerOnly = false
    private var editing = false
    private var hudHidden = false
    private var driveAimLatched = false
    private var duckLatched = false
    private var phoneDock = false
    private var gamePhoneOut = false
    private var dockShowsLetters = false

    fun updateVisibility() {
        // The toggle hidden by the player is filtered out below, so nothing could show the HUD
        // again. Unhide it and skip the rest of this pass.
        if (hudHidden && !editing && hiddenByPlayer(hideHud) && context != ControlContext.MENU) {
            hudHidden = false
            return
        }
        // Touches still holding the plane stick are dropped so they stop feeding the stick or the
        // throttle.
        if (!planeStickEnabled) {
            rightStick.end()
            planeThrottle = 0f
            roles.entries.removeAll { it.value is Role.PlaneStick }
        }
        visible = computeVisible().filter { editing || !hiddenByPlayer(it) }
        // Only the HUD toggle is left on screen, so the engine's HUD is hidden too.
        val hideEngineHud = hudHidden && visible.size == 1 && visible[0] === hideHud && !controllerOnly
        // The engine is told only when the value changes.
        if (hideEngineHud != engineHUDHidden) {
            engineHUDHidden = hideEngineHud
            Input.setHUDHidden(hideEngineHud)
        }
        hideHud.icon = if (hudHidden) "show_hud" else "hide_hud"
        hideHud.label = tr(if (hudHidden) "Show HUD" else "Hide HUD")
        val vehicleAimDuckToggle = GameSettings.vehicleAimDuckToggle
        // Clears a latch that no visible button could release.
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
        // Hints are sent only on change, and an empty list is reported as "none".
        if (missionLog != lastMissionLog) {
            lastMissionLog = missionLog
            hintsChanged("Mission buttons: ${missionLog.ifEmpty { "none" }}")
        }
        val opacity = GameSettings.controlOpacity.toFloat()
        for (button in allButtons) {
            val shown = button in visible
            var alpha = if (shown) {
                // Fire and gas get 0.1 more opacity, capped at 1.
                if (button !== fire && button !== gas) opacity else min(1f, 0.1f + opacity)
            } else {
                0f
            }
            // While editing, player-hidden buttons stay faint so they can be restored.
            if (editing && shown && hiddenByPlayer(button)) {
                alpha = 0.3f
            }
            button.targetAlpha = alpha
        }
        enter.label = tr(
            when {
                context == ControlContext.ON_FOOT -> "Enter vehicle"
                context.flying -> "Hold to exit aircraft"
                else -> "Exit vehicle"
            }
        )
        gas.icon = if (context == ControlContext.BICYCLE) "pedal" else "gas"
        updatePromptGlow()
        layoutControls()
        invalidate()
    }

    companion object {
        /** Maps a stick deflection to a camera rate with a dead zone, a minimum output and a curved response. */
        fun cameraStick(x: Float, y: Float, speed: Float): Pair<Float, Float> {
            val magnitude = hypot(x, y)
            if (magnitude <= 0.08f) {
                return 0f to 0f
            }
            // Below 0.3, speed counts as 0.3. Past the 0.08 dead zone, output runs from 0.24 to 1.
            // For example, (0.54, 0) at speed 1 gives (0.46 / 0.92)^1.4 * 0.76 + 0.24 ≈ 0.53.
            val scaled = min(1f, (magnitude - 0.08f) / 0.92f * max(0.3f, speed)).pow(1.4f) * 0.76f + 0.24f
            // Keeps the stick's direction and replaces its length with the curved value. The
            // magnitude here is above 0.08, so the division is never by zero.
            return x / magnitude * scaled to y / magnitude * scaled
        }

        /** Maps a drag velocity to a look axis value with a dead zone and a minimum output. */
        fun lookAxis(velocity: Float): Float {
            val speed = abs(velocity)
            if (speed <= 4f) {
                return 0f
            }
            // Output is 0.24 to 1 with the drag's sign, and reaches 1 at 320. For example, a
            // velocity of -80 gives -(0.25^0.75 * 0.76 + 0.24) ≈ -0.51.
            return (min(1f, speed / 320f).pow(0.75f) * 0.76f + 0.24f) * sign(velocity)
        }
    }
}
