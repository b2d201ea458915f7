/*
 * Shows the first-run onboarding and records that it has been seen. WelcomeScreen keeps every
 * choice in remembered local state while the player pages forward with the one button. Nothing is
 * written until the last page's button is pressed: that press applies the performance target and
 * the touch settings, sets Welcome.shown, and calls finished. Picking controller buttons on the
 * touch page makes that page the last one, so the camera page is skipped. Both two-way pages build
 * their options as Triples of icon or symbol, name and description, and hand them to ChoiceTile.
 */
package site.alrevo.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Whether the welcome has been shown. */
object Welcome {
    /**
     * Backed by the "welcomeShown" key in GameSettings.defaults, so the flag outlives the process;
     * reads and writes go straight through with no cached copy.
     */
    var shown: Boolean
        get() = GameSettings.defaults.bool("welcomeShown")
        set(v) { GameSettings.defaults.set("welcomeShown", v) }
}

/*
 * The first run. Four steps: what the game is, how much of the machine to use,
 * and how to hold the controls.
 */

@Composable
fun WelcomeScreen(finished: () -> Unit) {
    // Reading the revision recomposes the copy when the language changes.
    AppLanguage.revision.intValue
    // Page index from 0 to 3; only the button's handler changes it, and there is no way back.
    var step by remember { mutableStateOf(0) }
    // Starts from the previously chosen target, or BALANCED if none; it is only applied on the
    // last page.
    var target by remember { mutableStateOf(PerformanceTarget.chosen ?: PerformanceTarget.BALANCED) }
    var scheme by remember { mutableStateOf(GameSettings.touchScheme) }
    // Any stored mode other than STICK preselects the swipe tile, so a later STICK choice on the
    // camera page is the only way to write STICK.
    var swipeCamera by remember { mutableStateOf(GameSettings.cameraTouchMode != GameSettings.CameraTouchMode.STICK) }
    // The camera step only matters for the situational layout, so picking
    // controller buttons finishes at the touch step.
    val lastStep = step == 3 || (step == 2 && scheme == GameSettings.TouchScheme.CONTROLLER)

    // Layered back to front: the picture, two darkening gradients, then the text column pinned to
    // the bottom start corner.
    Box(modifier = Modifier.fillMaxSize().background(MenuStyle.black), contentAlignment = Alignment.TopStart) {
        Picture("onboarding-welcome", Modifier.fillMaxSize())
        // Strongest at the 0 stop (0.9 alpha black), easing to 0.55 by 0.45 and clear from 0.8, so
        // the text area stays readable over the picture.
        Box(Modifier.fillMaxSize().shade(true, 0f to Color.Black.copy(0.9f), 0.45f to Color.Black.copy(0.55f), 0.8f to Color.Transparent))
        Box(Modifier.fillMaxSize().shade(false, 0.5f to Color.Transparent, 1f to Color.Black.copy(0.7f)))

        // Each step is a full page, not a paragraph added to the last one.
        Crossfade(
            step,
            Modifier
                .align(Alignment.BottomStart)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 28.dp, end = 20.dp, bottom = 24.dp)
                .fillMaxWidth(0.58f)
                .widthIn(max = 600.dp),
            label = "welcome",
        ) { page ->
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys on page, the Crossfade's value, not on step, so the outgoing page keeps its
                // own copy while it fades out.
                val (title, body) = when (page) {
                    0 -> tr("Welcome to Five Star Port") to tr(
                        "Grand Theft Auto V on your iPhone, from your own game files. Story mode, Sandbox, mods and your own radio, made for touch and for controllers.",
                    )
                    1 -> tr("How do you want to play?") to tr(
                        "Pick a goal. The game sets itself up for this iPhone and keeps tuning while you play. You can change it any time under Performance on the start screen.",
                    )
                    2 -> tr("Touch controls") to tr(
                        "Which buttons do you want on screen? A controller works either way. You can change it in Settings, under Controls.",
                    )
                    else -> tr("Looking around") to tr("How do you want to move the camera and aim?")
                }
                Label(MenuStyle.caps(title), MenuStyle.heading(38f))
                // Capped at four lines so the longest body cannot push the tiles and the button
                // off the bottom.
                Label(body, MenuStyle.body(16f, Color.White.copy(0.9f)), Modifier.padding(bottom = 8.dp), maxLines = 4)
                if (page == 1) {
                    Row(
                        Modifier.padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One tile per PerformanceTarget entry, equally weighted; tapping one only
                        // changes the local target.
                        PerformanceTarget.entries.forEach { option ->
                            TargetTile(option, selected = option == target, modifier = Modifier.weight(1f)) {
                                target = option
                            }
                        }
                    }
                }
                if (page == 2 || page == 3) {
                    Row(
                        Modifier.padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // True means the left tile is selected: Situational on page 2, swipe on
                        // page 3. The right tile gets the negation, so exactly one of the two is
                        // framed.
                        val picked = if (page == 2) scheme == GameSettings.TouchScheme.SITUATIONAL else swipeCamera
                        // The "icon:" prefix makes ChoiceTile load a control icon; the joystick's
                        // symbol has no prefix and is drawn as text.
                        val left = if (page == 2) Triple("icon:interact", tr("Situational"), tr("Only the buttons for what you're doing: on foot, driving, flying. The cleanest screen."))
                            else Triple("icon:look", tr("Swipe on the screen"), tr("Drag anywhere on the right side to look around and aim."))
                        val right = if (page == 2) Triple("icon:script_a", tr("Controller buttons"), tr("Every button of a controller on screen, all the time, like holding a pad."))
                            else Triple("◎", tr("Joystick"), tr("A second stick on the right side, like a controller's."))
                        ChoiceTile(left, picked, Modifier.weight(1f)) {
                            if (page == 2) scheme = GameSettings.TouchScheme.SITUATIONAL else swipeCamera = true
                        }
                        ChoiceTile(right, !picked, Modifier.weight(1f)) {
                            if (page == 2) scheme = GameSettings.TouchScheme.CONTROLLER else swipeCamera = false
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    // The last step applies the choices and leaves; the other steps only turn.
                    MenuButton(tr(if (lastStep) "Let's go" else "Continue")) {
                        // For example, with CONTROLLER picked on page 2, lastStep is already true,
                        // so this branch applies the choices and page 3 never appears.
                        if (lastStep) {
                            target.apply()
                            GameSettings.touchScheme = scheme
                            // The camera mode is written only for the situational layout;
                            // finishing with controller buttons leaves the stored camera mode
                            // unchanged.
                            if (scheme == GameSettings.TouchScheme.SITUATIONAL) {
                                GameSettings.cameraTouchMode =
                                    if (swipeCamera) GameSettings.CameraTouchMode.SWIPE_MOUSE else GameSettings.CameraTouchMode.STICK
                            }
                            // Set before finished() so the screen is not offered again on the next
                            // launch.
                            Welcome.shown = true
                            finished()
                        } else {
                            // Only pages below the last reach here; minOf keeps the index at 3 or
                            // lower.
                            step = minOf(3, step + 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A tappable tile for one of two choices: an icon or symbol, a name and a short
 * description. The frame and the tick mark the picked one.
 */
@Composable
private fun ChoiceTile(
    triple: Triple<String, String, String>,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // pressable returns the click modifier together with the pressed state, which drops the
    // background alpha from 0.6 to 0.4 while held.
    val (press, pressed) = Modifier.pressable(onClick = onClick)
    val border = if (selected) Modifier.border(3.dp, MenuStyle.selected) else Modifier
    val context = LocalContext.current
    // The fixed 112dp height keeps both tiles in a row the same size whatever their text.
    Box(
        modifier.height(112.dp).background(Color.Black.copy(if (pressed) 0.4f else 0.6f)).then(border).then(press)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Looks up the name after the prefix; if ControlStyle.icon returns null, the else
            // branch shows the raw string, prefix included, as text.
            val art = if (triple.first.startsWith("icon:")) ControlStyle.icon(context, triple.first.removePrefix("icon:")) else null
            if (art != null) {
                Image(
                    art.asImageBitmap(), null,
                    Modifier.height(24.dp).padding(bottom = 2.dp),
                    colorFilter = ColorFilter.tint(MenuStyle.text),
                )
            } else {
                // The 26dp height roughly matches the icon row, so names line up across an icon
                // tile and a symbol tile.
                Label(triple.first, MenuStyle.heading(22f), Modifier.height(26.dp))
            }
            Label(MenuStyle.caps(triple.second), MenuStyle.heading(19f))
            // Two lines at most, so the description fits inside the fixed tile height.
            Label(triple.third, MenuStyle.body(13f, Color.White.copy(0.8f)), maxLines = 2)
        }
        // Drawn in the Box over the column, in the top end corner, together with the selected
        // frame.
        if (selected) Label("✓", MenuStyle.heading(16f, MenuStyle.selected), Modifier.align(Alignment.TopEnd))
    }
}
