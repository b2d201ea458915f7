/*
 * Shows a faded copy of the game's touch controls with a box over each HUD piece, and lets the
 * user tap a piece to select it, drag it to move it and pinch it to resize it. Edits stay in local
 * Compose state (`map`, `help`, `fps`, `offsets`) until `finish` writes them. A touch goes through
 * `pieceAt` to pick a piece, then through `place` to clamp its frame and turn it back into a
 * layout. Each edit adds the piece to `dirty` and bumps `revision`, and recomposition then redraws
 * every box through `frameOf`. Only pieces in `dirty` are saved when Done is pressed.
 */
package site.alrevo.app

import android.graphics.RectF
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt

// HUD layout editor: drag a piece to move it, pinch to resize it, and save the layout on Done.

@Composable
fun HUDEditor(piece: HUDPiece?, done: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // The pixels-per-dp factor; frames are kept in pixels and divided by it when the boxes are
    // sized in dp.
    val density = LocalDensity.current.density
    val controllerOnly = GameSettings.touchScheme == GameSettings.TouchScheme.CONTROLLER
    // The layout edited is the one for the current touch context.
    val editorContext = HUDLayoutStore.editorContext
    // The touch controls are built once per composition and drawn at 30% opacity. In the
    // controller-only scheme they are not put in editing mode, and the pad added below them is.
    val controls = remember {
        TouchControls(context).apply {
            editing = !controllerOnly
            this.controllerOnly = controllerOnly
            alpha = 0.30f
            updateContext(0, false)
        }
    }
    val pad = remember { ControllerPad(context).apply { editing = true; alpha = 0.30f } }
    // The FPS counter's size depends on the memory tier.
    val lowMemory = GameSettings.tier.lowMemory
    var map by remember { mutableStateOf(GameSettings.minimapLayout) }
    var help by remember { mutableStateOf(GameSettings.helpTextLayout) }
    // True when `defaults` holds no "helpTextPlace" key, so the help text starts at its default
    // place.
    var helpDefault by remember { mutableStateOf(!GameSettings.defaults.has("helpTextPlace")) }
    // Only pieces with an `engineIndex` get an entry; `frameOf` and `place` fall back to
    // `HUDOffset()` for the rest.
    val offsets = remember {
        mutableStateMapOf<HUDPiece, HUDOffset>().apply {
            putAll(HUDPiece.entries.filter { it.engineIndex != null }
                .associateWith { HUDLayoutStore.offset(it, editorContext) })
        }
    }
    // A plain set, not Compose state: `place` removes from it, `reset` adds to it, and `finish`
    // saves a null override for every piece still in it.
    val atDefault = remember {
        HUDPiece.entries.filter { it.engineIndex != null && HUDLayoutStore.custom(it) == null }.toMutableSet()
    }
    var fps by remember { mutableStateOf(HUDLayoutStore.fpsPlace) }
    // A plain set of the pieces to save. Adding a piece twice has no effect, and `finish` touches
    // nothing outside it.
    val dirty = remember { mutableSetOf<HUDPiece>() }
    var selected by remember { mutableStateOf(piece) }
    var canvas by remember { mutableStateOf(IntSize.Zero) }
    // Bumped after every edit and read inside the drawing and panel scopes, so those scopes
    // recompose even when a change lands only in a plain set.
    var revision by remember { mutableIntStateOf(0) }
    // The safe area leaves out the display cutout.
    val bounds = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
    val cutout = view.rootWindowInsets?.displayCutout
    // With no cutout, `safe` equals `bounds`. On a 2400×1080 canvas with a left inset of 80,
    // `safe` spans 80 to 2400 horizontally.
    val safe = RectF(
        cutout?.safeInsetLeft?.toFloat() ?: 0f,
        cutout?.safeInsetTop?.toFloat() ?: 0f,
        bounds.right - (cutout?.safeInsetRight ?: 0),
        bounds.bottom - (cutout?.safeInsetBottom ?: 0),
    )
    // The help text's default place moves out of the way of a minimap at the top, and depends on the
    // touch context.
    val startsAtTop = map.dy < -0.4 && map.dx < 0.25
    val help0 = if (startsAtTop) GameSettings.HelpTextPlace.TOP_RIGHT
        else if (editorContext == HUDTouchContext.PAD) GameSettings.HelpTextPlace.TOP_MIDDLE
        else GameSettings.HelpTextPlace.TOP_LEFT
    val fpsSize = HUDGeometry.fpsSize(lowMemory, density)

    /** Where a piece is drawn right now: the default, or the custom place it has been moved to. */
    fun frameOf(piece: HUDPiece): RectF = when (piece) {
        HUDPiece.MINIMAP -> MinimapGeometry.rect(map, bounds)
        HUDPiece.HELP_TEXT -> HelpTextGeometry.rect(if (helpDefault) GameSettings.helpTextLayout(help0) else help, bounds)
        // A null `fps` means the default place. `fpsDefault` is also told whether the help text
        // sits at the top left: either at its default with `help0` TOP_LEFT, or custom and equal
        // to Placement(0.0, 0.0, 1.0).
        HUDPiece.FPS -> fps?.let { HUDGeometry.fpsRect(it, safe, fpsSize) }
            ?: HUDGeometry.fpsDefault(safe, fpsSize, startsAtTop, editorContext,
                if (helpDefault) help0 == GameSettings.HelpTextPlace.TOP_LEFT else help == GameSettings.Placement(0.0, 0.0, 1.0), density)
        // The feed slides sideways by how far the minimap has moved from its saved place.
        HUDPiece.FEED -> HUDGeometry.rect(piece, offsets[piece] ?: HUDOffset(), bounds).also {
            // If the minimap's dx has moved from 0.0 to 0.1 and the HUD area is 2000 px wide, the
            // feed is drawn 200 px to the right.
            it.offset(((map.dx - GameSettings.minimapLayout.dx) * hudArea(bounds).width()).toFloat(), 0f)
        }
        else -> HUDGeometry.rect(piece, offsets[piece] ?: HUDOffset(), bounds)
    }

    /** The piece under a point: the selected one first, else the smallest when several overlap. */
    fun pieceAt(x: Float, y: Float): HUDPiece? {
        // The selected piece's hit area grows by 8 dp on each side and other pieces by only 6 dp,
        // so a touch near the selected piece's edge keeps it. At density 2.75 that is 22 px
        // against 16.5 px.
        val slop = 8 * density
        selected?.let {
            val borders = RectF(frameOf(it))
            borders.inset(-slop, -slop)
            if (borders.contains(x, y)) return it
        }
        // Returns null when no frame contains the point. Choosing the smallest area keeps a small
        // piece reachable when it lies on top of a large one.
        return HUDPiece.entries.filter {
            val inner = RectF(frameOf(it))
            inner.inset(-6 * density, -6 * density)
            inner.contains(x, y)
        }.minByOrNull { frameOf(it).let { f -> f.width() * f.height() } }
    }

    /** Moves a piece to the given frame, clamped to the screen, and records it as changed. */
    fun place(piece: HUDPiece, frame: RectF) {
        val proposed = RectF(frame)
        val allowed = RectF(if (piece == HUDPiece.FPS) safe else bounds)
        // The phone may reach a little below the bottom edge.
        if (piece == HUDPiece.PHONE) allowed.bottom += bounds.height() * 0.03f
        // A piece that moves sideways only keeps its current row.
        if (HUDGeometry.movesSidewaysOnly(piece)) {
            proposed.offsetTo(proposed.left, frameOf(piece).top)
        }
        // The `maxOf` keeps each range valid when the piece is larger than the allowed area. With
        // `allowed` spanning 0..1000, a 300-wide piece at left 900 moves to 700, and a 1200-wide
        // piece is pinned at 0.
        proposed.offsetTo(
            proposed.left.coerceIn(allowed.left, maxOf(allowed.left, allowed.right - proposed.width())),
            proposed.top.coerceIn(allowed.top, maxOf(allowed.top, allowed.bottom - proposed.height())),
        )
        when (piece) {
            // The minimap, help text and FPS counter are stored as layouts relative to the screen;
            // the FPS counter is relative to the safe area.
            HUDPiece.MINIMAP -> map = MinimapGeometry.layout(proposed, bounds)
            HUDPiece.HELP_TEXT -> {
                help = HelpTextGeometry.layout(proposed, bounds)
                helpDefault = false
            }
            HUDPiece.FPS -> fps = HUDGeometry.fpsPlace(proposed, safe)
            // Undo the minimap's sideways shift before storing, since frameOf adds it back.
            HUDPiece.FEED -> {
                val anchored = RectF(proposed).also {
                    it.offset(-((map.dx - GameSettings.minimapLayout.dx) * hudArea(bounds).width()).toFloat(), 0f)
                }
                offsets[piece] = HUDGeometry.offset(piece, anchored, bounds)
            }
            else -> offsets[piece] = HUDGeometry.offset(piece, proposed, bounds)
        }
        // Leaving `atDefault` makes `finish` save the offset rather than null. The bump comes last
        // so the redraw sees every field already updated.
        atDefault.remove(piece)
        dirty.add(piece)
        revision++
    }

    /** Puts a piece back at its default place. */
    fun reset(piece: HUDPiece) {
        when (piece) {
            // This placement is the one `finish` maps back to BOTTOM_LEFT.
            HUDPiece.MINIMAP -> map = GameSettings.Placement(0.0, 0.0, 1.0)
            // The custom `help` value is kept, but `frameOf` ignores it while `helpDefault` is
            // true.
            HUDPiece.HELP_TEXT -> helpDefault = true
            HUDPiece.FPS -> fps = null
            else -> {
                // The default comes from the current touch context, so a reset in the pad context
                // yields the pad's layout.
                offsets[piece] = HUDGeometry.touchDefault(piece, editorContext)
                atDefault.add(piece)
            }
        }
        // A reset counts as a change even when the piece was already at its default, so `finish`
        // rewrites it.
        dirty.add(piece)
        revision++
    }

    // Saves only the pieces in `dirty`, then calls `done`, so the caller never sees a half-saved
    // layout.
    fun finish() {
        for (piece in dirty) {
            when (piece) {
                HUDPiece.MINIMAP -> {
                    GameSettings.minimapCustom = map
                    // `map` is compared with two fixed placements. After a reset it equals (0.0,
                    // 0.0, 1.0) and becomes BOTTOM_LEFT; a drag usually yields CUSTOM unless it
                    // lands exactly on one of them.
                    GameSettings.minimapPlace = when (map) {
                        GameSettings.Placement(0.0, 0.0, 1.0) -> GameSettings.MinimapPlace.BOTTOM_LEFT
                        GameSettings.Placement(0.0, -0.79, 1.0) -> GameSettings.MinimapPlace.TOP_LEFT
                        else -> GameSettings.MinimapPlace.CUSTOM
                    }
                }
                HUDPiece.HELP_TEXT -> {
                    // Removing the key makes the next editor session start with `helpDefault`
                    // true.
                    if (helpDefault) GameSettings.defaults.remove("helpTextPlace")
                    else {
                        GameSettings.helpTextCustom = help
                        GameSettings.helpTextPlace = GameSettings.HelpTextPlace.CUSTOM
                    }
                }
                HUDPiece.FPS -> HUDLayoutStore.fpsPlace = fps
                // A piece back at its default stores no override.
                else -> {
                    // Pieces back at their default save null; the others save their offset, or
                    // `HUDOffset()` if they have none.
                    HUDLayoutStore.set(piece, if (piece in atDefault) null else (offsets[piece] ?: HUDOffset()))
                }
            }
        }
        done()
    }

    // Storing the size here recomposes the editor, which rebuilds `bounds` and `safe` and draws
    // the boxes.
    Box(modifier = Modifier.fillMaxSize().background(Color(0.16f, 0.20f, 0.24f)).onSizeChanged { canvas = it }) {
        AndroidView(
            factory = {
                FrameLayout(it).apply {
                    // The controller pad sits under the touch controls when the controller is the only scheme.
                    if (controllerOnly) addView(pad, FrameLayout.LayoutParams(-1, -1))
                    // The touch controls are added after the pad, so they sit above it; `post`
                    // runs `updateVisibility` on the UI thread after the views are added.
                    addView(controls, FrameLayout.LayoutParams(-1, -1))
                    post { controls.updateVisibility() }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Nothing is drawn until the canvas size is known, because every frame would be computed
        // against zero bounds.
        if (canvas.width > 0) {
            // Reading `revision` ties this block to every edit.
            @Suppress("UNUSED_EXPRESSION") revision
            // Draw the chosen piece last, so an overlap never hides the one being edited.
            for (it in HUDPiece.entries.sortedWith(compareBy { it == selected })) {
                val f = frameOf(it)
                val on = it == selected
                val tint = when (it) {
                    HUDPiece.MINIMAP -> Color(0.35f, 0.60f, 0.45f)
                    HUDPiece.CHARACTER_WHEEL -> Color(0.45f, 0.40f, 0.75f)
                    HUDPiece.PHONE -> Color(0.25f, 0.45f, 0.70f)
                    HUDPiece.FPS -> Color.Black
                    else -> Color(0.10f, 0.10f, 0.10f)
                }
                val corner = RoundedCornerShape(if (it == HUDPiece.CHARACTER_WHEEL) 18.dp else 8.dp)
                // The offset is given in pixels, while the size is converted to dp by dividing by
                // `density`.
                Box(
                    Modifier
                        .offset { IntOffset(f.left.roundToInt(), f.top.roundToInt()) }
                        .size(width = (f.width() / density).dp, height = (f.height() / density).dp)
                        .background(tint.copy(alpha = if (on) 0.85f else 0.60f), corner)
                        .border(if (on) 3.dp else 1.5f.dp, if (on) Theme.accent else Color.White.copy(alpha = 0.85f), corner),
                    contentAlignment = Alignment.Center,
                ) {
                    // The FPS counter shows a sample reading; every other piece shows its title.
                    Label(if (it == HUDPiece.FPS) "60 FPS" else it.title, MenuStyle.body(11f).copy(textAlign = TextAlign.Center), Modifier.padding(3.dp), maxLines = 2)
                }
            }
        }
        // One finger moves the piece under it; two fingers resize a resizable piece.
        val gesture = remember(density, bounds, help0, safe, fpsSize, startsAtTop, editorContext, atDefault, dirty) {
            // The keys rebuild this handler when the geometry it captures changes, and
            // `pointerInput` restarts when the handler or the canvas changes.
            PointerInputEventHandler {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val target = pieceAt(down.position.x, down.position.y)
                    // A tap on empty space sets `selected` to null, which clears the selection and
                    // ends the gesture.
                    selected = target
                    revision++
                    target ?: return@awaitEachGesture
                    val anchor = frameOf(target)
                    // The grip keeps the finger at the same point inside the piece. A piece at
                    // left 100 touched at x 130 gets -30, so moving the finger to x 200 puts the
                    // piece's left edge at 170.
                    val grip = anchor.left - down.position.x to anchor.top - down.position.y
                    var scaled = 1f
                    // The default-size frame, used as the reference that scale factors are
                    // measured against.
                    val base = if (target == HUDPiece.MINIMAP) MinimapGeometry.rect(GameSettings.Placement(0.0, 0.0, 1.0), bounds)
                        else HUDGeometry.rect(target, HUDOffset(), bounds)
                    while (true) {
                        val event = awaitPointerEvent()
                        val pointers = event.changes.filter(PointerInputChange::pressed)
                        // The gesture ends once no pointer is pressed.
                        if (pointers.isEmpty()) break
                        if (pointers.size >= 2 && target.resizable) {
                            scaled *= event.calculateZoom()
                            // `scaled` accumulates the pinch over the whole gesture, and the
                            // result is relative to the default size. A piece starting at 1.2×
                            // pinched by 1.25 becomes 1.5×; pinched by 2 it would reach 2.4×,
                            // which is clamped to 1.8×.
                            val scale = (anchor.width() / base.width() * scaled).coerceIn(0.6f, 1.8f)
                            place(target, HUDGeometry.resized(target, anchor, base.width() * scale, base.height() * scale))
                        } else if (pointers.size == 1) {
                            val at = pointers[0].position
                            val frame = frameOf(target)
                            place(target, RectF(at.x + grip.first, at.y + grip.second, at.x + grip.first + frame.width(), at.y + grip.second + frame.height()))
                        }
                        // Every change is consumed so no other handler acts on it.
                        event.changes.forEach { it.consume() }
                    }
                }
            }
        }
        // A transparent full-screen layer over the views drawn before it, which takes every touch
        // in the editor.
        Box(Modifier.fillMaxSize().pointerInput(canvas, gesture))
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 6.dp)
                .widthIn(max = 380.dp)
                .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reading `revision` keeps the title and guidance in step with each edit.
            @Suppress("UNUSED_EXPRESSION") revision
            Label(selected?.title ?: tr("HUD layout"), MenuStyle.heading(17f))
            // The order of the branches matters: a sideways-only piece shows that message whatever
            // its other flags are.
            val guidance = when {
                selected == null -> tr("Drag a piece to move it.")
                HUDGeometry.movesSidewaysOnly(selected!!) -> tr("Moves sideways only. Changes apply the next time the game starts.")
                selected!!.resizable && selected!!.needsRestart -> tr("Pinch to resize. Changes apply the next time the game starts.")
                selected!!.needsRestart -> tr("Changes apply the next time the game starts.")
                selected!!.resizable -> tr("Pinch to resize.")
                else -> tr("Changes apply at once.")
            }
            Label(guidance, MenuStyle.body(12f, MenuStyle.dimText).copy(textAlign = TextAlign.Center), maxLines = 2)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                val buttonPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp)
                // Reset acts only on the selected piece. Reset all resets every piece, which puts
                // them all in `dirty` so `finish` writes each one.
                MenuButton(tr("Reset"), Modifier, false, selected != null, buttonPadding) { selected?.let(::reset) }
                MenuButton(tr("Reset all"), Modifier, false, contentPadding = buttonPadding) {
                    for (it in HUDPiece.entries) reset(it)
                }
                // Done saves the changes and leaves through `finish`.
                MenuButton(tr("Done"), Modifier, contentPadding = buttonPadding, onClick = ::finish)
            }
        }
    }
}
