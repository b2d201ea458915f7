package site.alrevo.app

import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.Servers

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
            device.tap(text.trim())
            println("after \"$text\": ${device.texts()} -> ${device.screenshot("start-${i + 1}")}")
        }
    }
}
