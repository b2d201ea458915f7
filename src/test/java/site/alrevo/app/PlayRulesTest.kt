package site.alrevo.app

import android.app.ActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules a run's end and start follow: the stop cause, the logs kept, the boot and mods guards. */
@RunWith(RobolectricTestRunner::class)
class PlayRulesTest {
    @Test
    fun aFileCauseWithoutAPackTakesTheLastChangesetsPack() {
        val cause = StopCause.find(listOf("Executing changeset a in group b for cars", "Executing changeset c in group d for boats",
            "Fatal Error: Short read on x/y.rpf", "Fatal Error: Error allocating 8 bytes"), false)!!
        assertEquals(StopCause.Kind.DAMAGED_FILE, cause.kind)
        assertEquals("boats", cause.pack)
    }

    @Test
    fun withoutAFatalCauseTheLastTrapDecides() {
        val lines = listOf("Fatal Error: something else", "Native trap functions: f1 < f79344", "Native trap functions: f2 < f21159")
        assertEquals(StopCause.Kind.ADDON_SOUND, StopCause.find(lines, true)!!.kind)
        assertNull(StopCause.find(lines, false))
    }

    @Test
    fun aSmallLogIsDroppedWhileAPreviousOneIsKept() {
        val log = File(Paths.documents, "run.log").apply { writeText("small") }
        val previous = File(Paths.documents, "previous.log").apply { writeText("kept") }
        LogWriter(log, previous).write("new")
        assertEquals("kept", previous.readText())
        assertTrue(log.readText().endsWith("] new\n"))
        log.writeText("x".repeat(20000))
        LogWriter(log, previous)
        assertEquals(20000L, previous.length())
    }

    @Test
    fun onlyAStoppedOrInterruptedRunIsKept() {
        val log = File(Paths.documents, "native-port.log").apply { writeText("WORLD_READY\n") }
        val stopped = File(Paths.documents, RunEnd.stoppedName)
        assertNull(RunEnd.keepIfStopped(log, false))
        assertFalse(stopped.exists())
        RunEnd.playing(true)
        assertTrue(RunEnd.keepIfStopped(log, false)!!.startsWith("the app ended"))
        assertTrue(stopped.exists())
    }

    @Test
    fun aBootThatFailedStepsDownOnceAndCanBeUndone() {
        // A phone with 8 GB, 3330 MB of it free, as Device has.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3330L shl 20 })
        GameSettings.graphicsPreset = GraphicsPreset.available.last()
        GameSettings.markBootStarted()
        val recovery = GameSettings.recoverFromFailedBoot()!!
        assertTrue(GameSettings.graphicsPreset.raw < recovery.failed.raw)
        assertNull(GameSettings.recoverFromFailedBoot())
        GameSettings.undoRecovery(recovery)
        assertEquals(recovery.failed, GameSettings.graphicsPreset)
    }

    @Test
    fun aStartThatStoppedWithModsOffersOneStartWithout() {
        File(Paths.mods, "car/car.yft").apply { parentFile!!.mkdirs(); writeText("x") }
        assertFalse(ModGuard.starting())
        ModGuard.stoppedWhileStarting()
        assertTrue(ModGuard.previousStartFailedWithMods(false))
        assertFalse(ModGuard.previousStartFailedWithMods(false))
        ModGuard.withoutModsNextStart = true
        assertTrue(ModGuard.starting())
        assertFalse(ModGuard.starting())
    }
}
