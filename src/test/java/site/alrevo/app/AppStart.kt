package site.alrevo.app

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.Servers
import java.io.File

/**
 * The start: runs the app as a phone would, saves target/screens/start.png and prints the texts on
 * screen. -Dtaps="A,B" taps those texts in turn (scrolling to them), with a screenshot after each
 * (start-1.png ...); "type:T" types T into the text field on screen, "wait:N" lets N seconds pass,
 * "key:K" presses the pad or keyboard key KEYCODE_K, "drag:X Y DX DY" puts a finger down at X, Y (window
 * pixels), moves it by DX, DY and lifts it. -Dstop="line" makes the stand-in engine's run
 * end with that line, as a fatal error would; -Dtext="title|initial|max length" makes a script mod in
 * it ask for text.
 * The stand-in servers (stubs/servers) run first, so the Game files page downloads and installs.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h390dp-land-xhdpi")
class AppStart {
    @Before
    fun servers() = Servers.start()

    @Test
    fun start() = Device().use { device ->
        Engine.load()
        println("engine: " + (Engine.loadError ?: "loaded"))
        System.getProperty("stop")?.let { Engine.setEnv("PG_STANDIN_STOP", it) }
        System.getProperty("text")?.let { Engine.setEnv("PG_STANDIN_TEXT", it) }
        println("screen: ${device.texts()} -> ${device.screenshot("start")}")
        System.getProperty("taps").orEmpty().split(",").filter { it.isNotBlank() }.forEachIndexed { i, text ->
            // "type:T" types T, "wait:N" lets N seconds pass, "pick:a|b" answers the file picker with
            // those files, "hold:X" long-touches X; a text further down a list is scrolled to first.
            when {
                text.startsWith("type:") -> device.type(text.removePrefix("type:"))
                // Time for the downloads: a tenth of the seconds really passes, all of them on the app's clock.
                text.startsWith("wait:") -> repeat(text.removePrefix("wait:").trim().toInt() * 10) { Thread.sleep(10); device.settle(100) }
                text.trim().startsWith("pick:") -> device.pick(text.trim().removePrefix("pick:").split("|").map(::File))
                text.trim().startsWith("key:") -> device.press(KeyEvent.keyCodeFromString("KEYCODE_" + text.trim().removePrefix("key:")))
                text.trim().startsWith("drag:") -> text.trim().removePrefix("drag:").split(" ").map(String::toFloat).let { (x, y, dx, dy) ->
                    val t = SystemClock.uptimeMillis()
                    for ((step, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
                        device.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 200L, action, x + dx * step / 2, y + dy * step / 2, 0))
                        device.settle(200)
                    }
                }
                text.trim().startsWith("hold:") -> text.trim().removePrefix("hold:").let { device.reveal(it); device.hold(it) }
                else -> device.tapRow(text.trim())
            }
            println("after \"$text\": ${device.texts()} -> ${device.screenshot("start-${i + 1}")}")
        }
    }
}
