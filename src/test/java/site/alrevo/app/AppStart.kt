package site.alrevo.app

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
 * screen. -Dtaps="A,B" taps those texts in turn, with a screenshot after each (start-1.png ...).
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
        println("screen: ${device.texts()} -> ${device.screenshot("start")}")
        System.getProperty("taps").orEmpty().split(",").filter { it.isNotBlank() }.forEachIndexed { i, text ->
            // "pick:a|b" answers the file picker with those files, "hold:X" long-touches X; a text
            // further down a list is scrolled to first.
            when {
                text.trim().startsWith("pick:") -> device.pick(text.trim().removePrefix("pick:").split("|").map(::File))
                text.trim().startsWith("hold:") -> text.trim().removePrefix("hold:").let { device.reveal(it); device.hold(it) }
                else -> { device.reveal(text.trim()); device.tap(text.trim()) }
            }
            println("after \"$text\": ${device.texts()} -> ${device.screenshot("start-${i + 1}")}")
        }
    }
}
