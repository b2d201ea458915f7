/*
 * Tests the performance rules without a game run, on a phone whose memory is set before each test.
 * The private run helper builds a finished TuningRun at a preset's size from one FPS figure, and
 * this feeds TuningAdvice and TuningStore. The other tests call PerformanceTarget,
 * PerformanceTuner, CustomTuning, the record readers and DeviceTier directly with fixed numbers.
 * After each test the refresh rate goes back to 60, since several tests raise it to 120.
 */
package site.alrevo.app

import android.app.ActivityManager
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.alrevo.app.GraphicsPreset.BALANCED
import site.alrevo.app.GraphicsPreset.BATTERY
import site.alrevo.app.GraphicsPreset.LITE
import site.alrevo.app.GraphicsPreset.PERFORMANCE
import site.alrevo.app.GraphicsPreset.QUALITY
import site.alrevo.app.GraphicsPreset.ULTRA
import site.alrevo.app.TuningSuggestion.Reason
import java.time.Duration

/** The performance rules: goals, the tuner's judgement, Custom tuning's results, advice and records, the tier. */
@RunWith(RobolectricTestRunner::class)
class TuningRulesTest {
    /** A phone with 5000 MB, all of it free: the tier recommends Balanced, index 3 of the ladder. */
    @Before
    fun phone() {
        // 5000 shl 20 is 5000 MB in bytes, 5 242 880 000, and it is used for both total and free
        // memory.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 5000L shl 20; availMem = 5000L shl 20 })
        // This is checked here so that every test starts from the Balanced recommendation.
        assertEquals(BALANCED, GameSettings.tier.recommended)
    }

    @After
    fun screen() { Screen.maxRefreshRate = 60 }

    /**
     * The memory limit defaults to 6000 MB, free memory and heat default to 0, and the refresh
     * rate to 60 Hz.
     */
    private fun run(preset: GraphicsPreset, fps: Double, limit: Int = 6000, minFree: Int = 0, hottest: Int = 0, hz: Int = 60): TuningRun {
        // The render size comes from GraphicsConfiguration for this preset and screen, so the
        // run's width and height match the preset.
        val (w, h) = GraphicsConfiguration.size(preset, 0, Screen.width, Screen.nativeHeight, true)
        return TuningRun(1L, GameSettings.tier.model, 5000, limit, limit, hz, preset.raw, w, h,
            benchmarkFPS = listOf(fps), medianFPS = fps, minFreeMB = minFree, hottest = hottest, finished = true)
    }

    @Test
    fun goalsStartBelowTheRecommendationAndClampTheirTuning() {
        // With Balanced recommended, the Quality goal plans Balanced capped at 30, and the
        // Balanced goal plans Battery at 60.
        assertEquals(BALANCED to 30, PerformanceTarget.QUALITY.plan())
        assertEquals(BATTERY to 60, PerformanceTarget.BALANCED.plan())
        // At 120 Hz the Performance goal plans Lite with a cap of 0.
        Screen.maxRefreshRate = 120
        assertEquals(LITE to 0, PerformanceTarget.PERFORMANCE.plan())
        // A tuning of 5 tops out at Balanced, the recommendation, and a tuning of -5 bottoms out
        // at Lite.
        PerformanceTarget.BALANCED.setTuning(5)
        assertEquals(BALANCED, PerformanceTarget.BALANCED.plan().first)
        PerformanceTarget.BALANCED.setTuning(-5)
        assertEquals(LITE, PerformanceTarget.BALANCED.plan().first)
    }

    @Test
    fun applySetsThePlanUntilTheGraphicsChangeByHand() {
        PerformanceTarget.QUALITY.apply()
        assertEquals(BALANCED, GameSettings.graphicsPreset)
        assertEquals(30, GameSettings.frameRateCap)
        assertEquals(PerformanceTarget.QUALITY, PerformanceTarget.current)
        // Changing the preset by hand clears current but keeps chosen.
        GameSettings.graphicsPreset = ULTRA
        assertNull(PerformanceTarget.current)
        assertEquals(PerformanceTarget.QUALITY, PerformanceTarget.chosen)
    }

    @Test
    fun anAppliedCustomTuningReplacesTheGoalsPlan() {
        val learned = TuningSuggestion(1, QUALITY.raw, 60, 61.0, 70.0, Reason.HIGHER)
        // The saved run uses the tier's own memory limit, so it counts as this phone's.
        TuningStore.saved = TuningStore.Saved(run(BALANCED, 60.0, GameSettings.tier.memoryLimitMB), listOf(learned), 5)
        // Saving alone changes nothing. Only apply turns Balanced's plan into the learned Quality
        // at 60.
        assertEquals(BATTERY to 60, PerformanceTarget.BALANCED.plan())
        TuningStore.apply()
        assertEquals(QUALITY to 60, PerformanceTarget.BALANCED.plan())
    }

    @Test
    fun theTunerStepsDownBelowTheFloorAndAFailedProbeLocks() {
        // The stand-in's run in play shows 60 frames a second; on a 120 Hz screen Performance needs 90.
        Engine.load()
        Engine.start("", "", "", "", 0, "en"); Engine.drainLog(); Engine.drainLog()
        Screen.maxRefreshRate = 120
        val target = PerformanceTarget.PERFORMANCE
        target.setTuning(1)
        target.apply()
        GameSettings.defaults.set("performanceTunerProbe.2", true)
        PerformanceTuner.start()
        // 400 s of main looper time lets the tuner measure. At 60 FPS against the 90 it needs, it
        // moves tuning from 1 to 0, sets the lock key, and lands on Lite.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400))
        assertEquals(0, target.tuning)
        assertTrue(GameSettings.defaults.bool("performanceTunerLocked.2"))
        assertEquals(LITE, GameSettings.graphicsPreset)
    }

    @Test
    fun benchmarkResultsKeepPassRatesAndTheirSlowFrames() {
        // In these rows, Pass 1's average is NaN and Pass 2 has no average. One 90% row comes
        // before the percentiles heading and another comes after ===.
        val text = """
            Frames Per Second (Higher is better) Min, Max, Avg
            Pass 0, 40.1, 70.2, 58.5
            Pass 1, 1.0, 2.0, NaN
            Pass 2, 1.0, 2.0
            Time in milliseconds(ms). (Lower is better). Min, Max, Avg
            Pass 0, 14.2, 24.9, 17.1
            90%, 99.0
            Percentiles in ms for pass 0
            50%, 16.8
            90%, 21.5
            ===
            90%, 40.0
        """.trimIndent()
        // Only Pass 0's 58.5 is kept, and only the 90% row inside pass 0's percentiles, 21.5,
        // counts as slow frames.
        assertEquals(listOf(58.5) to listOf(21.5), CustomTuning.parse(text))
        // Over the values sorted as 1, 2, 3, 4, the 0.5 percentile is 3.0 and the 1.0 percentile
        // is 4.0. An empty list gives 0.0.
        assertEquals(listOf(3.0, 4.0, 0.0), listOf(0.5, 1.0).map { CustomTuning.percentile(listOf(4.0, 1.0, 3.0, 2.0), it) } +
            CustomTuning.percentile(emptyList(), 0.5))
    }

    @Test
    fun aRunThatLeftNoResultsIsReportedUntilSeen() {
        // A start marker of a time and a preset, with no results stored, is what launched reads as
        // a run that didn't finish.
        GameSettings.defaults.set("customTuningRunStarted", "${System.currentTimeMillis()},${BALANCED.raw}")
        CustomTuning.launched()
        assertTrue(CustomTuning.lastRunFailed && CustomTuning.hasNews)
        assertTrue(CustomTuning.takeLaunchNotes().single().startsWith("Custom tuning: the last run didn't finish"))
        // The failure counts as news until seen is called.
        CustomTuning.seen()
        assertFalse(CustomTuning.hasNews)
    }

    @Test
    fun aHotRunKeepsQualityOneStepDown() {
        // Speed and free memory are ample here, so the heat value of 3 decides the result: a
        // ceiling of 4, and Balanced, one step under Quality, with reason HEAT.
        val advice = TuningAdvice.suggest(run(QUALITY, 90.0, minFree = 4000, hottest = 3))
        assertEquals(4, advice.ceiling)
        assertEquals(BALANCED.raw to Reason.HEAT, advice.suggestions[0].let { it.preset to it.reason })
    }

    @Test
    fun littleFreeMemoryLowersTheCeilingAndSaysSo() {
        // A lowest free memory of 300 MB drops the ceiling to 2 and makes the first suggestion
        // Performance, for MEMORY.
        val advice = TuningAdvice.suggest(run(BALANCED, 60.0, minFree = 300))
        assertEquals(2, advice.ceiling)
        assertEquals(PERFORMANCE.raw to Reason.MEMORY, advice.suggestions[0].let { it.preset to it.reason })
    }

    @Test
    fun aHighRefreshGoalOutOfReachFallsBackTo60() {
        val performance = TuningAdvice.suggest(run(PERFORMANCE, 60.0, hz = 120)).suggestions[2]
        // Even Lite gives only 60 / 0.85 FPS, short of 90 (and of 75): the goal runs at 60 and expects 60.
        assertEquals(listOf(LITE.raw, 60, 60.0, Reason.LOWEST), performance.run { listOf(preset, frameRate, expectedFPS, reason) })
        // 60 / 0.85 is about 70.6, the rate Lite is expected to reach from this 60 FPS run.
        assertEquals(60 / 0.85, performance.standardFPS, 1e-9)
    }

    @Test
    fun recordsReadBackWhatTheyWrote() {
        // samples and lowFPS are set so that every field differs from its default before the round
        // trip.
        val run = run(BALANCED, 58.5, minFree = 900, hottest = 2).copy(samples = 30, lowFPS = 50.0)
        assertEquals(run, TuningRun.of(run.json()))
        val results = listOf("benchmarkFPS", "samples", "medianFPS", "minFreeMB", "finished")
        // Without the result fields, those fields read back as empty, 0 or false, and the run's
        // other fields are kept.
        assertEquals(run.copy(benchmarkFPS = emptyList(), samples = 0, medianFPS = 0.0, minFreeMB = 0, finished = false),
            TuningRun.of(run.json().apply { results.forEach(::remove) }))
        // model is required, and reading without it throws JSONException.
        assertThrows(JSONException::class.java) { TuningRun.of(run.json().apply { remove("model") }) }
        val suggestion = TuningSuggestion(0, QUALITY.raw, 30, 33.0, 31.0, Reason.FRAME_RATE)
        assertEquals(suggestion, TuningSuggestion.of(suggestion.json()))
        // A reason name the enum does not have reads as NONE instead of failing.
        assertEquals(Reason.NONE, TuningSuggestion.of(suggestion.json().put("reason", "GONE")).reason)
    }

    @Test
    fun aStoredTuningIsActiveOnlyAppliedOnTheSamePhone() {
        val limit = GameSettings.tier.memoryLimitMB
        val saved = TuningStore.Saved(run(BALANCED, 60.0, limit), listOf(TuningSuggestion(0, QUALITY.raw, 30, 33.0, 31.0, Reason.NONE)), 4)
        TuningStore.saved = saved
        assertEquals(saved, TuningStore.saved)
        // A saved tuning does not count as active until it is applied.
        assertNull(TuningStore.active())
        TuningStore.apply()
        assertNotNull(TuningStore.active())
        // A run taken with a memory limit 20% larger, for example 6000 instead of 5000, counts as
        // another phone even though applied is set.
        TuningStore.saved = saved.copy(run = run(BALANCED, 60.0, limit * 12 / 10), applied = true)
        assertNull(TuningStore.active())
    }

    @Test
    fun theTierRecommendsByTheSmallerOfBudgetAndMemory() {
        fun recommended(limit: Int, ram: Int) = DeviceTier(limit, limit, ram, "m", false).recommended
        // With 16384 MB of RAM, budgets of 2599, 2600, 4600, 6000 and 8000 MB step from Lite to
        // Ultra, so 2600 is the lowest budget that gives Performance.
        assertEquals(listOf(LITE, PERFORMANCE, BALANCED, QUALITY, ULTRA), listOf(2599, 2600, 4600, 6000, 8000).map { recommended(it, 16384) })
        // With a 9000 MB budget, the 5800 MB of RAM is the smaller value, and it yields Balanced.
        assertEquals(BALANCED, recommended(9000, 5800))
    }
}
