/*
 * Drives the controls layout editor and the HUD editor through Robolectric touches and checks what
 * they store: a dragged button's normalized place in ControlsLayout, a dragged minimap's CUSTOM
 * placement in GameSettings, and the text a later run hands the engine. The drag helper feeds the
 * decor view one down, five moves and one up, settling 100 ms after each, so the editors see a
 * whole gesture. ControlsLayout keeps its entries in memory, so the @Before step empties them and
 * no layout stored by one test reaches the next. Geometry round trips and the reset rules of a
 * control group are checked without any view.
 */
package site.alrevo.app

import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.GameArchive
import site.alrevo.stubs.Servers
import java.io.File
import java.util.Locale
import org.json.JSONObject

/** The controls layout and HUD editors from Settings › Controls, and the rules they store by. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h390dp-land-xhdpi")
class EditorsTest {
    @Before
    fun start() {
        // Set before any Device is made, so the activity starts with the welcome already marked as
        // shown.
        Welcome.shown = true
        // The layout is kept in memory once read: each test starts from none.
        ControlsLayout.entries = emptyMap()
    }

    /** A finger put down at [from] (window pixels), moved by [by] in steps and lifted, as the phone sends it. */
    private fun Device.drag(from: PointF, by: PointF) {
        // All events share the down time t, and each event's time is t plus its fraction of 500
        // ms, so the whole drag spans half a second.
        val t = SystemClock.uptimeMillis()
        // f runs from 0 to 1 and the event lands at from + by·f; for example f = 0.4 with by
        // (-150, -60) puts the finger 60 px left of and 24 px above the start.
        fun send(action: Int, f: Float) = activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(t, t + (f * 500).toLong(), action, from.x + by.x * f, from.y + by.y * f, 0)).also { settle(100) }
        send(MotionEvent.ACTION_DOWN, 0f)
        // Five moves at f = 0.2, 0.4 … 1.0 end on the target, so the up arrives where the last
        // move already left the finger.
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, i / 5f)
        send(MotionEvent.ACTION_UP, 1f)
    }

    /**
     * Returns the same Device, so a row on the Controls page can be tapped in the same chain.
     */
    private fun Device.controls() = also { tap("SETTINGS"); tap("Controls") }

    @Test
    fun theLayoutEditorStoresAMovedButtonThatTheOverlayThenUses() = Device().use { device ->
        device.controls().tapRow("Edit controls layout")
        val editor = device.view(TouchControls::class.java)!!
        val jump = editor.button("jump")!!
        // Button centers are in the editor's own coordinates, but dispatchTouchEvent on the decor
        // view expects window pixels, so the editor's window offset is added to them.
        val at = IntArray(2).also(editor::getLocationInWindow)
        // The drop point expected in editor coordinates: 150 px left and 60 px above the button's
        // center, the same offset the drag moves by.
        val to = PointF(jump.centerX - 150, jump.centerY - 60)
        device.drag(PointF(at[0] + jump.centerX, at[1] + jump.centerY), PointF(-150f, -60f))
        // DONE stores the layout, and the Controls page must then show Customized.
        device.tap("DONE")
        device.reveal("Customized")
        val stored = ControlsLayout.entry("foot", "jump")!!
        // The stored x and y are the editor's normalized form of the drop point, so the expected
        // values go through the same normalized() rather than raw pixels; 0.005 absorbs rounding.
        assertEquals(editor.normalized(to.x, to.y).first, stored.x, 0.005)
        assertEquals(editor.normalized(to.x, to.y).second, stored.y, 0.005)
        // A new overlay of the same size, on foot, puts the button where it was dropped.
        val fresh = TouchControls(device.activity).apply {
            // The new overlay is measured and laid out at exactly the editor's size, because
            // normalized places only map back to the same pixels on equal bounds.
            measure(View.MeasureSpec.makeMeasureSpec(editor.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(editor.height, View.MeasureSpec.EXACTLY))
            layout(0, 0, editor.width, editor.height)
            // The context is set before visibility is updated, so the buttons placed are those of
            // the foot group the entry was stored under.
            updateContext(0, false)
            updateVisibility()
        }
        // A 2 px tolerance covers the round trip from pixels to normalized values and back to
        // pixels.
        assertEquals(to.x, fresh.button("jump")!!.centerX, 2f)
        assertEquals(to.y, fresh.button("jump")!!.centerY, 2f)
    }

    @Test
    fun theHudEditorsMovedMinimapReachesTheEngineAtTheNextStart() {
        // The servers and a copied game folder let Home reach a state where the later
        // device.play() can start a run.
        Servers.start()
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
        Device().use { device ->
            device.controls().tapRow("HUD layout")
            // The editor's overlay fills the editor, so its size is the HUD's bounds.
            val editor = device.view(TouchControls::class.java)!!
            val bounds = RectF(0f, 0f, editor.width.toFloat(), editor.height.toFloat())
            // The minimap's current rect comes from the stored layout within the HUD bounds; the
            // drag starts at its center so the finger lands on the map.
            val map = MinimapGeometry.rect(GameSettings.minimapLayout, bounds)
            val at = IntArray(2).also(editor::getLocationInWindow)
            device.drag(PointF(at[0] + map.centerX(), at[1] + map.centerY()), PointF(200f, -100f))
            device.tap("DONE")
            // Dragging the map switches its place to CUSTOM.
            assertEquals(GameSettings.MinimapPlace.CUSTOM, GameSettings.minimapPlace)
            // The expected placement is the original rect shifted by the drag's (200, -100) and
            // turned back into a placement by MinimapGeometry.layout.
            val moved = MinimapGeometry.layout(RectF(map).apply { offset(200f, -100f) }, bounds)
            assertEquals(moved.dx, GameSettings.minimapCustom.dx, 0.005)
            assertEquals(moved.dy, GameSettings.minimapCustom.dy, 0.005)
            // Back on Home, Play starts a run, which hands the engine the minimap's place.
            device.activity.close()
            device.play()
            // The engine gets dx, dy and scale with three decimals each; Locale.ROOT keeps a
            // locale whose decimal mark is a comma from changing the expected text, so dx 0.1234
            // becomes "0.123".
            GameSettings.minimapCustom.let { assertEquals(String.format(Locale.ROOT, "%.3f %.3f %.3f", it.dx, it.dy, it.scale), Engine.getEnv("PG_STANDIN_MINIMAP")) }
        }
    }

    @Test
    fun hudOffsetsAndPlacesMapToScreenRectsAndBack() {
        // A 2400 × 1080 screen: each check maps a placement to a rect and back again and expects
        // the input to return within 1e-4.
        val bounds = RectF(0f, 0f, 2400f, 1080f)
        val phone = HUDOffset(-0.2295, -0.143, 1.2)
        HUDGeometry.offset(HUDPiece.PHONE, HUDGeometry.rect(HUDPiece.PHONE, phone, bounds), bounds).let {
            assertEquals(phone.dx, it.dx, 1e-4); assertEquals(phone.dy, it.dy, 1e-4); assertEquals(phone.scale, it.scale, 1e-4)
        }
        // A piece that can't be resized reads back at scale 1, its anchor (bottom right) where it was.
        HUDGeometry.offset(HUDPiece.STATS, HUDGeometry.rect(HUDPiece.STATS, HUDOffset(0.0, 0.0, 2.0), bounds), bounds).let {
            assertEquals(0.0, it.dx, 1e-4); assertEquals(0.0, it.dy, 1e-4); assertEquals(1.0, it.scale, 0.0)
        }
        val map = GameSettings.Placement(0.1, -0.3, 1.4)
        MinimapGeometry.layout(MinimapGeometry.rect(map, bounds), bounds).let {
            assertEquals(map.dx, it.dx, 1e-4); assertEquals(map.dy, it.dy, 1e-4); assertEquals(map.scale, it.scale, 1e-4)
        }
        // A safe area inset 80 px on the left and right; the FPS counter's place is a fraction
        // (0.25, 0.75) of that area, and the counter is 136 × 48 px.
        val safe = RectF(80f, 0f, 2320f, 1080f)
        val fps = HUDGeometry.fpsPlace(HUDGeometry.fpsRect(PointF(0.25f, 0.75f), safe, PointF(136f, 48f)), safe)
        assertEquals(0.25f, fps.x, 1e-4f); assertEquals(0.75f, fps.y, 1e-4f)
    }

    @Test
    fun resettingAGroupClearsOnlyItsControlsAndHiddenFallsBackToTheDefault() {
        // An entry with hidden = false (its last argument) overrides the hideHud default, so
        // isHidden reads false before the reset.
        ControlsLayout.set(ControlsLayout.Entry(0.5, 0.5, 1.2, false), "foot", "hideHud")
        ControlsLayout.set(ControlsLayout.Entry(0.1, 0.2, 1.0, true), "vehicle", "horn")
        assertFalse(ControlsLayout.isHidden("foot", "hideHud"))
        // Resetting foot removes only foot entries: hideHud falls back to its hidden default,
        // while the vehicle horn keeps its stored hidden = true.
        ControlsLayout.reset("foot")
        assertNull(ControlsLayout.entry("foot", "hideHud"))
        assertTrue(ControlsLayout.isHidden("foot", "hideHud"))
        assertTrue(ControlsLayout.isHidden("vehicle", "horn"))
        // The stored JSON is keyed as group.control, and vehicle.horn is the only key left.
        assertEquals(listOf("vehicle.horn"), JSONObject(GameSettings.defaults.string("controlsLayout")!!).keys().asSequence().toList())
    }
}
