/*
 * Checks the rules applied when a game run ends or starts: the stop cause read from engine log
 * lines, which run logs are kept, the graphics step-down after an unfinished boot, the single
 * start without mods, Android's exit reasons, the render size and the statistics a run sends. Most
 * tests call the objects directly and read back files under Paths.documents. The @Before method
 * fixes ActivityManager's memory figures so any code that measures memory sees the same device.
 */
package site.alrevo.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.json.JSONArray
import java.io.File

/** The rules a run's end and start follow: the stop cause, the logs kept, the boot and mods guards. */
@RunWith(RobolectricTestRunner::class)
class PlayRulesTest {
    /** A phone with 8 GB, 3330 MB of it free, as Device has, before anything measures it. */
    @Before
    fun memory() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(
        ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3330L shl 20 })

    @Test
    fun aFileCauseWithoutAPackTakesTheLastChangesetsPack() {
        // The short read on an .rpf file gives a damaged-file cause even though an allocation
        // error follows it, and PlayTest expects such an error on its own to give MEMORY. The pack
        // comes from the last changeset line before the error, so it is "boats", not "cars".
        val cause = StopCause.find(listOf("Executing changeset a in group b for cars", "Executing changeset c in group d for boats",
            "Fatal Error: Short read on x/y.rpf", "Fatal Error: Error allocating 8 bytes"), false)!!
        assertEquals(StopCause.Kind.DAMAGED_FILE, cause.kind)
        assertEquals("boats", cause.pack)
    }

    @Test
    fun withoutAFatalCauseTheLastTrapDecides() {
        val lines = listOf("Fatal Error: something else", "Native trap functions: f1 < f79344", "Native trap functions: f2 < f21159")
        // No cause matches the fatal line, so the last trap line decides. It gives ADDON_SOUND
        // only when the second argument is true; with false, find returns null.
        assertEquals(StopCause.Kind.ADDON_SOUND, StopCause.find(lines, true)!!.kind)
        assertNull(StopCause.find(lines, false))
    }

    @Test
    fun aSmallLogIsDroppedWhileAPreviousOneIsKept() {
        val log = File(Paths.documents, "run.log").apply { writeText("small") }
        val previous = File(Paths.documents, "previous.log").apply { writeText("kept") }
        // "small" is 5 bytes, under the rotation size, so previous.log stays as it was and write
        // appends a line ending in "] new".
        LogWriter(log, previous).write("new")
        assertEquals("kept", previous.readText())
        assertTrue(log.readText().endsWith("] new\n"))
        log.writeText("x".repeat(20000))
        // At 20000 bytes, merely constructing the next writer moves the log into previous.log, so
        // the limit lies between 5 and 20000 bytes.
        LogWriter(log, previous)
        assertEquals(20000L, previous.length())
    }

    @Test
    fun onlyAStoppedOrInterruptedRunIsKept() {
        val log = File(Paths.documents, "native-port.log").apply { writeText("WORLD_READY\n") }
        val stopped = File(Paths.documents, RunEnd.stoppedName)
        // Even with WORLD_READY in the log, nothing is kept until RunEnd.playing(true) marks a run
        // as under way.
        assertNull(RunEnd.keepIfStopped(log, false))
        assertFalse(stopped.exists())
        RunEnd.playing(true)
        assertTrue(RunEnd.keepIfStopped(log, false)!!.startsWith("the app ended"))
        assertTrue(stopped.exists())
    }

    @Test
    fun aBootThatFailedStepsDownOnceAndCanBeUndone() {
        GameSettings.graphicsPreset = GraphicsPreset.available.last()
        GameSettings.markBootStarted()
        // A boot marked as started and never finished makes recoverFromFailedBoot lower the preset
        // and return the one that failed. The next call returns null, so one failed boot steps
        // down only once.
        val recovery = GameSettings.recoverFromFailedBoot()!!
        assertTrue(GameSettings.graphicsPreset.raw < recovery.failed.raw)
        assertNull(GameSettings.recoverFromFailedBoot())
        GameSettings.undoRecovery(recovery)
        assertEquals(recovery.failed, GameSettings.graphicsPreset)
    }

    @Test
    fun aStartThatStoppedWithModsOffersOneStartWithout() {
        File(Paths.mods, "car/car.yft").apply { parentFile!!.mkdirs(); writeText("x") }
        // One file under Paths.mods is enough for mods to count. The failed-start report is true
        // for one read only, and starting() returns true just for the start after
        // withoutModsNextStart is set.
        assertFalse(ModGuard.starting())
        ModGuard.stoppedWhileStarting()
        assertTrue(ModGuard.previousStartFailedWithMods(false))
        assertFalse(ModGuard.previousStartFailedWithMods(false))
        ModGuard.withoutModsNextStart = true
        assertTrue(ModGuard.starting())
        assertFalse(ModGuard.starting())
    }

    @Test
    fun exitReasonsAreWrittenOnceAndOnlyAKillByAndroidIsNamed() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, at: Long, description: String? = null) = manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName).setReason(reason).setTimestamp(at).setDescription(description).build())
        // A low-memory kill at time 1000 and, later, a signal whose description marks a
        // swipe-away.
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 1000)
        exit(ApplicationExitInfo.REASON_SIGNALED, 2000, "SwipeUpClean")
        val logged = mutableListOf<String>()
        // Only the kill by Android is named in the returned summary, though both exits are logged,
        // the later swipe second. The diagnostics file holds exactly the logged lines, and a
        // second call returns null.
        assertEquals("closed by Android for memory", RunEnd.collectExitReasons(app) { logged += it })
        assertEquals(2, logged.size)
        assertTrue(logged[1].endsWith("closed by the player; 0 MB in use, on screen (SwipeUpClean)"))
        assertEquals(logged.joinToString("\n") + "\n", File(Paths.documents, RunEnd.diagnosticsName).readText())
        assertNull(RunEnd.collectExitReasons(app) { logged += it })
    }

    @Test
    fun theRenderSizeKeepsItsShapeUnder8192AndEven() {
        Screen.nativeHeight = 600
        // 720 is allowed above a smaller display, and 16:9 unless the screen's shape is asked for.
        assertEquals(1280 to 720, GraphicsConfiguration.size(GraphicsPreset.available.last(), 1080, 2400, 600, false))
        Screen.nativeHeight = 4320
        // The 1000 by 2500 shape at height 4320 would need 10800 in width, so the width is capped
        // at 8192. The height then becomes 8192 / 2.5 = 3276.8, taken down to the even 3276.
        assertEquals(8192 to 3276, GraphicsConfiguration.size(GraphicsPreset.available.last(), 4320, 1000, 2500, true))
    }

    @Test
    fun theStopReportCarriesItsCauseAndTheMaskedLineBeforeIt() {
        val queue = File(RuntimeEnvironment.getApplication().filesDir, "stats-queue.json")
        Analytics.start(RuntimeEnvironment.getApplication())
        PlayStats.gameStarting(false, 1)
        for (line in listOf("Mods active: 12 (3 add-on packs)", "Script mods active: 2", "WORLD_READY", "Stop cause: MEMORY (pool)",
                "Out of memory at /data/game/x.rpf 0x7f00", "The engine stopped: showing Send log and Settings.")) PlayStats.line(line)
        var events = JSONArray()
        // Events reach stats-queue.json from background work, so the file is polled every 50 ms
        // for up to about 5 seconds until it holds 4 events. A failed read of a missing or
        // half-written file keeps the last parsed array.
        for (i in 0 until 100) { events = runCatching { JSONArray(queue.readText()) }.getOrDefault(events); if (events.length() >= 4) break; Thread.sleep(50) }
        val byName = (0 until events.length()).associate { events.getJSONObject(it).getString("e") to events.getJSONObject(it).getJSONObject("p") }
        val start = byName.getValue("game_start")
        assertEquals(listOf(12, 3, 2, "test_map"), listOf(start["mods"], start["addon_packs"], start["script_mods"], start["mode"]))
        val stop = byName.getValue("engine_stop")
        assertEquals("MEMORY", stop["cause"])
        // The path and the hex value in the out-of-memory line are each masked as "…".
        assertEquals("Out of memory at … …", stop["reason"])
        assertTrue("session_end" in byName)
    }
}
