package site.alrevo.app

import android.view.KeyEvent
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import site.alrevo.stubs.GameArchive
import site.alrevo.stubs.Servers
import java.io.File

/** Performance from Home on the stand-in engine: the tuner during play, and Custom tuning's benchmark. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h390dp-land-xhdpi")
class TuningTest {
    @Before
    fun start() {
        Servers.start(); Welcome.shown = true
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
    }

    private fun Device.performance() {
        waitFor("ready") { texts().any { it.startsWith("Ready to play") } }
        tap("PERFORMANCE")
    }

    @Test
    fun theTunerStepsTheGoalUpAfterItsThirdSessionAtTheCap() = Device().use {
        it.performance()
        it.tap("BALANCED")
        val picked = GameSettings.graphicsPreset
        // Picking Balanced applies its plan's preset straight away.
        assertEquals(PerformanceTarget.BALANCED.plan().first, picked)
        // Two sessions before held Balanced's cap; the stand-in shows 60 frames a second.
        GameSettings.defaults.set("performanceTunerAtCap.1", 2)
        // Two left presses and then A start the game from Home using only the pad.
        it.press(KeyEvent.KEYCODE_DPAD_LEFT); it.press(KeyEvent.KEYCODE_DPAD_LEFT); it.press(KeyEvent.KEYCODE_BUTTON_A)
        it.waitFor("the game") { view(SurfaceView::class.java) != null }
        // 90 s of warm-up, then 150 samples every 2 s.
        it.settle(400_000)
        assertEquals(1, PerformanceTarget.BALANCED.tuning)
        // The preset must be the one after the picked one in GraphicsPreset.available.
        assertEquals(GraphicsPreset.available[GraphicsPreset.available.indexOf(picked) + 1], GameSettings.graphicsPreset)
        assertEquals("60 FPS at ${picked.title}", PerformanceTuner.lastResult)
    }

    @Test
    fun aBenchmarkFromCustomTuningEndsInSuggestionsThatApplyStores() {
        Device().use {
            it.performance()
            it.tap("CUSTOM TUNING")
            it.tap("START")
            // The benchmark run finishes the activity itself when it is done.
            it.waitFor("the benchmark's end") { activity.isFinishing }
        }
        // The run leaves exactly one result file, whose name starts with Benchmark-.
        assertTrue(CustomTuning.benchmarksFolder.list()!!.single().startsWith("Benchmark-"))
        Device().use {
            it.performance()
            it.tap("CUSTOM TUNING")
            assertTrue(it.texts().toString(), it.texts().any { t -> t.startsWith("Measured: about 60 FPS") })
            it.tapRow("APPLY")
            // Balanced's goal takes the second suggestion of the applied tuning.
            val balanced = TuningStore.active()!!.suggestions[1]
            it.tap("BALANCED")
            assertEquals(balanced.preset, GameSettings.graphicsPreset.raw)
            assertTrue(it.texts().toString(), it.texts().contains("Set by Custom tuning on this phone. Fine-tunes itself while you play."))
            // Opened again in the same process, the app plays a normal run, which the tuner measures.
            it.press(KeyEvent.KEYCODE_DPAD_LEFT); it.press(KeyEvent.KEYCODE_DPAD_LEFT); it.press(KeyEvent.KEYCODE_BUTTON_A)
            it.waitFor("the game") { view(SurfaceView::class.java) != null }
            it.settle(10_000)
            // This play is no benchmark: the activity keeps running and no second result file
            // appears.
            assertFalse(it.activity.isFinishing)
            assertEquals(1, CustomTuning.benchmarksFolder.list()!!.size)
            assertTrue(ShadowLog.getLogsForTag("AlreVo").any { log -> log.msg.startsWith("Performance tuner: measuring") })
        }
    }
}
