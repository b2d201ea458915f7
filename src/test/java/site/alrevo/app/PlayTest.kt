/*
 * Drives whole runs through Device on a tall phone configuration. Each test starts the local
 * servers, marks the welcome as shown and copies the game archive into "My game", then presses
 * Play and checks the screen, native-port.log and the files a run leaves. Setting PG_STANDIN_STOP
 * before a Device opens makes the engine stop on the given line, and @After clears it so the next
 * test plays normally.
 */
package site.alrevo.app

import android.view.KeyEvent
import android.view.SurfaceView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** A run on the stand-in engine, from Home's Play to its end. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class PlayTest {
    @Before
    fun start() {
        Servers.start(); Welcome.shown = true
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
    }

    @After
    fun stop() = Engine.setEnv("PG_STANDIN_STOP", "")

    private val log get() = File(Paths.documents, "native-port.log")


    @Test
    fun playShowsTheGameAndWritesItsLog() = Device().use {
        it.play()
        // isFile is checked first, since readText throws on a file not yet written.
        it.waitFor("the world") { log.isFile && "WORLD_READY" in log.readText() }
        assertTrue(log.readText().contains("Native boot: data "))
        assertTrue(it.activity.engineRunning)
    }

    @Test
    fun sandboxPlaysTheChosenMap() = Device().use {
        val maps = GameSettings.sandboxMapTitles
        it.waitFor("ready") { texts().any { t -> t.startsWith("Ready to play") } }
        it.tap("SANDBOX")
        // The map picker's label is the current map followed by a small down triangle.
        it.tap("${maps[0]} \u25be")
        it.tap(maps[1])
        it.press(KeyEvent.KEYCODE_BUTTON_A)
        it.waitFor("the world") { log.isFile && "WORLD_READY" in log.readText() }
        // The second map is the engine's mode 3.
        assertTrue(log.readText().contains(", mode 3, "))
    }

    @Test
    fun settingsOpenOverTheGameAndCloseBackToIt() = Device().use {
        it.play()
        // The first Back opens Settings over the game, without the Game files entry. The second
        // Back closes it, and the game's SurfaceView is still there.
        it.press(KeyEvent.KEYCODE_BACK)
        assertTrue("Cheats" in it.texts())
        assertFalse("Game files" in it.texts())
        it.press(KeyEvent.KEYCODE_BACK)
        assertFalse("Cheats" in it.texts())
        assertNotNull(it.view(SurfaceView::class.java))
    }

    @Test
    fun aMenuNoticeShowsItsAnswerForFiveSeconds() = Device().use {
        it.play()
        var answer: String? = null
        // The answer reads the local variable, so it stays null for the first second. It then
        // shows within half a second and is gone five seconds later.
        it.activity.handler.post(MonitorMenuAction(it.activity.noticeToken, it.activity, { answer }, System.currentTimeMillis()))
        it.settle(1000)
        answer = "Spawned"
        it.settle(500)
        assertTrue("Spawned" in it.texts())
        it.settle(5000)
        assertFalse("Spawned" in it.texts())
    }

    @Test
    fun aFatalErrorShowsItsCauseAndKeepsTheLog() {
        Engine.setEnv("PG_STANDIN_STOP", "Fatal Error: Error allocating 4096 bytes")
        Device().use {
            // The engine stops on an allocation error. The stop screen replaces the game's
            // surface, the stopped-run file keeps the error line and the log records the MEMORY
            // cause.
            it.play(false)
            it.waitFor("the stop") { "The game ran out of memory" in it.texts() }
            assertTrue("SEND LOG" in it.texts() && "SETTINGS" in it.texts())
            assertNull(it.view(SurfaceView::class.java))
            assertTrue(File(Paths.documents, RunEnd.stoppedName).readText().contains("Fatal Error: Error allocating"))
            assertTrue(log.readText().contains("Stop cause: MEMORY"))
        }
    }

    @Test
    fun theNextStartStepsDownAfterABootThatStopped() {
        GameSettings.graphicsPreset = GraphicsPreset.available.last()
        Engine.setEnv("PG_STANDIN_STOP", "Native boot stopped: out of memory")
        Device().use {
            it.play(false)
            it.waitFor("the stop") { "The game stopped" in it.texts() }
        }
        // A second Device is the next start: it tells the player the boot did not finish and has
        // already stepped the preset down from the highest.
        Device().use {
            assertTrue("The game didn't finish starting" in it.texts())
            assertTrue(GameSettings.graphicsPreset.raw < GraphicsPreset.available.last().raw)
        }
    }
}
