/*
 * Lets the user move, resize and hide on-screen control buttons, one layout per control group. The
 * TouchControls and ControllerPad views are hosted in a FrameLayout through AndroidView, and a
 * transparent Box above them captures drag and pinch gestures. Every edit goes through store(),
 * which writes a normalized Entry into ControlsLayout, keyed by group name and button name. After
 * each write, store() refreshes both views and bumps rev, so the bottom toolbar recomposes and
 * re-reads the layout.
 */
package site.alrevo.app

import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.hypot

@Composable
fun LayoutEditor(host: SettingsHost, done: () -> Unit) {
    val ctx = LocalContext.current
    // Both overlays run in edit mode; the pad stays hidden until its tab is shown.
    val controls = remember { TouchControls(ctx).apply { editing = true; characterSwitchEnabled = true } }
    val pad = remember { ControllerPad(ctx).apply { editing = true; visibility = View.GONE } }
    val tabs = listOf(tr("On foot"), tr("In a vehicle"), tr("Aircraft"), tr("Controller buttons"))
    // Opens on the controller tab (index 3) when the touch scheme is CONTROLLER, otherwise on the
    // on-foot tab.
    val group = remember { mutableIntStateOf(if (GameSettings.touchScheme == GameSettings.TouchScheme.CONTROLLER) 3 else 0) }
    val selected = remember { mutableStateOf<ControlButton?>(null) }
    val rev = remember { mutableIntStateOf(0) }
    // Tabs 1 and 2 both map to "vehicle", so they edit one shared stored layout; only the context
    // passed to updateContext differs between them.
    val groupName = when (group.intValue) { 0 -> "foot"; 3 -> "pad"; else -> "vehicle" }
    val isPadGroup = group.intValue == 3

    // In the pad group, touch-control buttons win, and a pad button is returned only when no
    // touch-control button is under the point.
    fun hitButton(x: Float, y: Float): ControlButton? =
        if (isPadGroup) (controls.editableButton(x, y) ?: pad.editableButton(x, y))
        else controls.editableButton(x, y)

    // Positions are normalized against whichever view owns the group, so pad layouts are stored in
    // the pad's own coordinate frame.
    fun norm(x: Float, y: Float): Pair<Double, Double> =
        if (isPadGroup) pad.normalized(x, y) else controls.normalized(x, y)

    fun refresh() { controls.updateVisibility(); pad.updateVisibility() }

    // Both views get the highlight. The rev bump makes the toolbar pick up the new selection.
    fun select(button: ControlButton?) {
        selected.value = button
        controls.highlighted = button
        pad.highlighted = button
        controls.invalidate()
        rev.intValue++
    }

    // The pad is shown only for tab 3. Selection is cleared, so a button from the previous group
    // is never edited under the new group name.
    fun showGroup(i: Int) {
        group.intValue = i
        controls.padScheme = i == 3
        pad.visibility = if (i == 3) View.VISIBLE else View.GONE
        if (i != 3) controls.updateContext(i, false)
        select(null)
        refresh()
    }

    // Unset fields keep their current value: position from the button's current center, scale from
    // the stored entry or 1.0, and hidden from the stored flag. For example, a pinch passes only
    // scale, so the position is re-normalized from centerX and centerY.
    fun store(button: ControlButton, x: Float? = null, y: Float? = null,
              scale: Double? = null, hidden: Boolean? = null) {
        val g = groupName
        val e = ControlsLayout.entry(g, button.name)
        val (nx, ny) = norm(x ?: button.centerX, y ?: button.centerY)
        ControlsLayout.set(ControlsLayout.Entry(
            nx, ny, scale ?: e?.scale ?: 1.0, hidden ?: ControlsLayout.isHidden(g, button.name),
        ), g, button.name)
        refresh()
        rev.intValue++
    }

    Box(Modifier.fillMaxSize().background(Color(0.16f, 0.20f, 0.24f))) {
        AndroidView(
            factory = { c ->
                FrameLayout(c).apply {
                    // The pad is added before the controls, so the controls view sits above it.
                    addView(pad, FrameLayout.LayoutParams(-1, -1))
                    addView(controls, FrameLayout.LayoutParams(-1, -1))
                    // Posted so showGroup runs after the views are attached to the frame.
                    post { showGroup(group.intValue) }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Gesture capture: drag moves, two-finger pinch resizes the hit control.
        Box(Modifier.fillMaxSize().pointerInput(groupName) {
            // pointerInput is keyed on groupName, so this handler restarts when the group name
            // changes and uses the new group's hit test.
            awaitEachGesture {
                val start = awaitFirstDown()
                var target = hitButton(start.position.x, start.position.y)
                select(target)
                // A touch that misses every button only clears the selection and ignores the rest
                // of the gesture.
                if (target == null) return@awaitEachGesture
                // The grab offset keeps the button from jumping to the finger. If the center is at
                // 200 and the touch at 190, offX is 10; moving the finger to 250 stores 260.
                val offX = target.centerX - start.position.x
                val offY = target.centerY - start.position.y
                // Starting from the stored scale makes successive pinches compound instead of
                // resetting to 1.0.
                var scale = ControlsLayout.entry(groupName, target.name)?.scale ?: 1.0
                var moved = false
                while (true) {
                    val event = awaitPointerEvent()
                    val pressed = event.changes.filter { it.pressed }
                    // The gesture ends once every pointer is lifted.
                    if (pressed.isEmpty()) break
                    if (pressed.size >= 2) {
                        // For example, a stored 1.5 zoomed by 1.3 gives 1.95, which is clamped to
                        // 1.8.
                        scale = (scale * event.calculateZoom()).coerceIn(0.6, 1.8)
                        store(target, scale = scale)
                    } else {
                        val p = pressed[0].position
                        // Movement starts only after the finger passes touch slop, so a tap just
                        // selects. Once moved is set, even small motions are tracked, and only the
                        // first pressed pointer steers the move.
                        if (moved || hypot(p.x - start.position.x, p.y - start.position.y) > viewConfiguration.touchSlop) {
                            moved = true
                            store(target, x = p.x + offX, y = p.y + offY)
                        }
                    }
                    // Consuming every change keeps the gestures from reaching the hosted views
                    // below.
                    event.changes.forEach { it.consume() }
                }
            }
        })

        // Editor controls
        Column(
            Modifier.align(Alignment.BottomStart).windowInsetsPadding(WindowInsets.safeDrawing).padding(8.dp),
        ) {
            // Reading rev subscribes this column, so it recomposes after each store or select.
            rev.intValue // observe edits so these re-read the layout
            val sel = selected.value
            val hidden = sel?.let { ControlsLayout.isHidden(groupName, it.name) } ?: false
            Label(
                if (sel == null) tr("Drag a button to move it · pinch to resize")
                else sel.label + (if (hidden) tr(" (hidden in game)") else ""),
                MenuStyle.body(14f),
                Modifier.padding(start = 2.dp, bottom = 6.dp), maxLines = 2,
            )
            // The scale slider is a menu row of its own, above the bar.
            if (sel != null) {
                val e = ControlsLayout.entry(groupName, sel.name)
                Box(Modifier.width(320.dp).padding(bottom = 6.dp)) {
                    // The slider writes through the same store path as pinching and uses the same
                    // 0.6 to 1.8 range.
                    MenuSliderRow(remember { MenuFocus {} }, "scale", tr("Button size"), null, (e?.scale ?: 1.0), 0.6, 1.8) { store(sel, scale = it) }
                }
            }
            Row(
                Modifier.background(MenuStyle.panel).border(1.dp, Color(1f, 1f, 1f, 0.18f)).padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                tabs.forEachIndexed { i, title ->
                    MenuTab(title, i == group.intValue, true) { if (i != group.intValue) showGroup(i) }
                }
                // Disabled when nothing is selected or the selected button is listed in
                // ControlsLayout.essential.
                MenuButton(tr(if (hidden) "Show" else "Hide"),
                    filled = false,
                    enabled = sel != null && !ControlsLayout.essential.contains(sel.name),
                    contentPadding = PaddingValues(10.dp, 6.dp)) {
                    sel?.let { store(it, hidden = !hidden) }
                }
                MenuButton(tr("Reset"), filled = false, contentPadding = PaddingValues(10.dp, 6.dp)) {
                    host.alert(MenuAlert(tabs[group.intValue], tr("Reset"), listOf(
                        tr("Cancel") to { },
                        tr("Reset") to {
                            // Reset clears every stored entry under the current group name, which
                            // for tabs 1 and 2 means the shared "vehicle" layout.
                            ControlsLayout.reset(groupName); select(null); refresh()
                        },
                    )))
                }
                MenuButton(tr("Done"), contentPadding = PaddingValues(16.dp, 7.dp)) { done() }
            }
        }
    }
}
