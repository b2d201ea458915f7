package site.alrevo.app

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.Intent
import android.app.AppOpsManager
import android.os.Process
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.VideoView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/**
 * Plays the phone for tests and the start: builds MainActivity from the manifest, reads, taps and presses keys.
 * Closing it destroys the activity and lets the looper run dry, so the next test's Compose starts clean.
 */
class Device : AutoCloseable {
    init {
        // Frames come every 16 ms of the clock, so running animations (the spinner) let the looper idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Each test's app has new folders: FileProvider must not keep the last test's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A phone with 8 GB, 3330 MB of it free.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3330L shl 20 })
        // 64 GB of storage, 20 GB of it free.
        ShadowStatFs.registerStats("/", 16 shl 20, 5 shl 20, 5 shl 20)
        // The phone's shared storage, without All files access yet.
        ShadowEnvironment.addExternalDir("storage")
        allFilesAccess(false)
    }

    /** Grants or takes back All files access, as the system's settings page does. */
    fun allFilesAccess(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    override fun close() {
        controller.pause().stop().destroy()
        settle()
    }

    init {
        // The intro video plays for two seconds and ends, as the phone's player would.
        settle(2000)
        // The resumed window has the focus, so keys reach it.
        activity.window.decorView.viewRootImpl.windowFocusChanged(true)
        find(activity.window.decorView, VideoView::class.java)?.let { shadowOf(it).onCompletionListener.onCompletion(null) }
        settle()
    }

    private fun <T> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Runs the main looper, with [ms] of clock for animations and playback. */
    fun settle(ms: Long = 1000) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 100).toInt()) { looper.idleFor(Duration.ofMillis(100)) }
        looper.idle()
        // The paused frames don't draw the windows: each is drawn here, which lays out its content.
        for (v in windows()) Picture().run { v.draw(beginRecording(v.width, v.height)); endRecording() }
    }

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.mapNotNull { wm.getRootView(it) } }

    /** Every Compose root on screen, popups first. */
    private fun roots(): List<ViewRootForTest> =
        windows().sortedBy { it === activity.window.decorView }.mapNotNull { find(it, ViewRootForTest::class.java) }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun textNodes() = roots().flatMap { root ->
        nodes(root.semanticsOwner.unmergedRootSemanticsNode).mapNotNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }?.let { Triple(it, node, root) }
        }
    }

    fun texts(): List<String> = textNodes().map { it.first }

    /** A real touch in the middle of the first text [text] on screen, or [dx] pixels right of its end. */
    fun tap(text: String, dx: Float? = null) {
        val (_, node, root) = textNodes().firstOrNull { it.first == text } ?: error("no \"$text\" in ${texts()}")
        val b = node.boundsInRoot
        val x = if (dx == null) b.center.x else b.right + dx
        val t = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, b.center.y, 0))
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, b.center.y, 0))
        settle()
    }

    /** The texts of the row that holds the focus. */
    fun focused(): List<String> = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        .filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
        .flatMap { row -> nodes(row).mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } } }

    /** Scrolls the lists on screen down until [text] shows. */
    fun reveal(text: String) {
        repeat(30) {
            if (text in texts()) return
            roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
                .mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy) }
                .forEach { it.action?.invoke(0f, 300f) }
            settle()
        }
        error("no \"$text\" in ${texts()}")
    }

    /**
     * Taps [text] in a list once it is clear of the screen's lower part: a press there shows the
     * row's note under the list, which makes the list shorter and moves the row from the finger.
     */
    fun tapRow(text: String) {
        // A row a list made ahead but hasn't placed yet has no size.
        fun place() = textNodes().firstOrNull { it.first == text }?.second?.boundsInRoot?.takeIf { it.height > 0 }
        repeat(30) {
            val before = place()
            if (before != null && before.bottom <= activity.window.decorView.height * 0.7f) return tap(text)
            roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
                .forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 200f) }
            settle()
            // Not in a list, or at the list's end: it stays where it is.
            if (before != null && place() == before) return tap(text)
        }
        error("no \"$text\" in ${texts()}")
    }

    /** A pad or keyboard button pressed and released, through the window as the phone sends it. */
    fun press(keyCode: Int) {
        val window = activity.window.decorView.viewRootImpl
        // Keys leave touch mode: the window manager tells the window so, right before the key.
        if (activity.window.decorView.isInTouchMode) window.touchModeChanged(false)
        window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle()
        // What the layout started, as the effects of the rows that a list composes there, runs too.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves the window as target/screens/[name].png. */
    fun screenshot(name: String): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        return File("target/screens/$name.png").apply {
            parentFile?.mkdirs()
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Types [text] into the first text field, scrolling the lists down to one, as the keyboard would. */
    fun type(text: String) {
        repeat(30) {
            val nodes = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            nodes.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.SetText) }?.let {
                it.action?.invoke(androidx.compose.ui.text.AnnotatedString(text))
                return settle()
            }
            nodes.mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy) }.forEach { it.action?.invoke(0f, 300f) }
            settle()
        }
        error("no text field in ${texts()}")
    }

    /** A long touch on the first text [text] on screen. */
    fun hold(text: String) {
        val (_, node, root) = textNodes().firstOrNull { it.first == text } ?: error("no \"$text\" in ${texts()}")
        val b = node.boundsInRoot
        val t = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.center.x, b.center.y, 0))
        // The long-press timeout runs on the real clock.
        repeat(8) { Thread.sleep(100); settle(100) }
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, b.center.x, b.center.y, 0))
        settle()
    }

    /** Answers the document picker the last tap opened with [files], as content the app's provider hands out. */
    fun pick(files: List<File>) {
        val picker = shadowOf(activity).nextStartedActivity
        val uris = files.map { file ->
            val copy = File(activity.cacheDir, "picked/${file.name}").apply { parentFile?.mkdirs() }
            if (copy != file) file.copyTo(copy, overwrite = true)
            FileProvider.getUriForFile(activity, "${activity.packageName}.files", copy)
        }
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uris[0]).apply { clipData = clip })
        settle()
    }

    /** The first view of [type] in the activity's window, or null. */
    fun <T> view(type: Class<T>): T? = find(activity.window.decorView, type)
}

/** Home's Play (pad A on the mode card) once the game files are ready, until the game's surface shows. */
fun Device.play(untilGame: Boolean = true) {
    waitFor("ready") { texts().any { it.startsWith("Ready to play") } }
    press(KeyEvent.KEYCODE_BUTTON_A)
    if (untilGame) waitFor("the game") { view(SurfaceView::class.java) != null }
}

/** Runs the looper while the background work goes on, until [done]. */
fun Device.waitFor(what: String, done: Device.() -> Boolean) {
    repeat(300) { if (done()) return; Thread.sleep(50); settle(100) }
    error("waited for $what: ${texts()}")
}
