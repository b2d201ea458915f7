package site.alrevo.app

import android.os.PowerManager
import android.os.SystemClock

object PlayStats {

        // Session statistics for analytics.

        private var started: Long? = null          // set when a world is on screen
        private var mode = "story"
        private val fps = mutableListOf<Double>()  // one sample per health call
        private var mission = ""                   // current mission
        private var missions = 0                   // missions started this session
        private var missionFailed = false
        private var missionStarted = 0L            // when the current mission began
        private var mods = 0
        private var scriptMods = 0                 // mods with scripts
        private var addonPacks = 0
        private var thermal = 0                    // worst tier reached: 0 nominal … 3 critical
        private var controllerTicks = 0
        private var lastGameStart = 0L
        private var lastLine = ""                  // previous console line
        private var stopCause = ""                 // printed just before the stop
        /**
         * A null key never equals a built key, even "" from an empty setup, so the first health
         * call always opens a segment.
         */
        private var segment = PerfSegment(null, null)

        private fun endSegment() {
            segment.summary(mode)?.let {
                Analytics.track("perf_segment", it)
            }
        }

        /** In minutes. */
        private val minutes get() = started?.let { (now() - it) / 60_000.0 } ?: 0.0

        private fun now(): Long = SystemClock.elapsedRealtime()

        /** Records the mode reported with the analytics events. */
        fun gameStarting(storyMode: Boolean, sandboxMap: Int) {
            // Sandbox map 1 is reported as "test_map"; every other map is "sandbox".
            mode = if (storyMode) "story" else if (sandboxMap == 1) "test_map" else "sandbox"
        }

        /** Comma-separated opt-ins, or "". */
        val experimental: String get() {
            val enabled = GameSettings.run {
                listOfNotNull(
                    "textures".takeIf { smarterTextureLoading },
                    "big_mips".takeIf { lighterBigTextures },
                    "threads".takeIf { fastEngineThreads },
                    "alpha_astc".takeIf { compressedAlphaTextures },
                    "low_mem_city".takeIf { steadyCityLowMemory },
                    "mesh_release".takeIf { meshMemoryRelease },
                    "small_heaps".takeIf { smallerEngineHeaps },
                )
            }
            return enabled.joinToString(",")
        }

        /** One sample of the frame rate, thermal state, mission and setup. */
        @Synchronized
        fun health(
            rate: Double,
            thermalStatus: Int,
            missionName: String?,
            failedScreen: Boolean,
            controller: Boolean,
            setup: Map<String, Any> = emptyMap(),
            hotStep: Int = 0,
            playing: Boolean = true,
        ) {
            // The engine's shown-frame histogram; 0.0 when it cannot be read.
            val histogram = IntArray(101)
            // Read even before a world is ready; any exception gives 0.0.
            val shownRate = runCatching { Engine.shownFrameHistogram(histogram) }.getOrDefault(0.0)
            // Nothing is recorded until WORLD_READY sets started.
            if (started == null) return

            val tier = when (thermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> 0
                PowerManager.THERMAL_STATUS_LIGHT -> 1
                // LIGHT and MODERATE share tier 1; EMERGENCY, SHUTDOWN and unknown values fall to
                // tier 3.
                PowerManager.THERMAL_STATUS_MODERATE -> 1
                PowerManager.THERMAL_STATUS_SEVERE -> 2
                else -> 3
            }
            // A new segment starts whenever the setup changes.
            val key = setup.entries.sortedBy { it.key }
                .joinToString("|") { "${it.key}=${it.value}" }
            if (key != segment.key) {
                endSegment()   // close and report the finished segment before the swap
                segment = PerfSegment(key, setup)
            }
            // Only frames during play feed the segment.
            if (playing && rate > 0) segment.add(rate, histogram, shownRate, tier, hotStep, controller)
            // Only positive rates count, and controller ticks only alongside them, so
            // controllerTicks never exceeds fps.size.
            if (rate > 0) {
                fps.add(rate)
                if (controller) controllerTicks++
            }
            thermal = maxOf(thermal, tier)

            // A null name leaves the mission state as it is; only the first word is kept.
            val menu = missionName?.substringBefore(' ') ?: return
            if (menu != mission) {
                if (mission.isNotEmpty()) {
                    // Close the previous mission before starting the next.
                    Analytics.track("mission_end", mapOf(
                        "mission" to mission,
                        "outcome" to if (missionFailed) "failed" else "passed",
                        "minutes" to (now() - missionStarted) / 60_000.0))
                }
                mission = menu
                missionFailed = false
                missionStarted = now()
                // An empty name closes the previous mission without counting a new one.
                if (menu.isNotEmpty()) {
                    missions++
                    Analytics.track("mission_start", mapOf("mission" to menu))
                }
            }
            // Reported at most once per mission.
            if (failedScreen && !missionFailed && mission.isNotEmpty()) {
                missionFailed = true
                Analytics.track("mission_failed", mapOf("mission" to mission))
            }
        }

        /** Called for every line the console prints. */
        @Synchronized
        fun line(line: String) {
            // The cause line precedes the stop it names: remember it so the
            // eventual engine_stop can carry it.
            if (line.startsWith("Stop cause: ")) {
                // Only the first word of the cause is kept, and this line never becomes lastLine.
                stopCause = line.removePrefix("Stop cause: ").substringBefore(' ')
                return
            }
            try {
                when {
                    line == "WORLD_READY" -> {
                        // Ignore a repeated ready signal within a minute.
                        if (now() - lastGameStart < 60_000 && lastGameStart != 0L) return
                        lastGameStart = now()
                        started = now()
                        Analytics.track("game_start", mapOf("mode" to mode,
                            "preset" to GameSettings.graphicsPreset.toString(),
                            "mods" to mods, "script_mods" to scriptMods,
                            "addon_packs" to addonPacks,
                            "files" to ("local")))
                    }
                    // The mod count, and the add-on pack count when present.
                    line.startsWith("Mods active: ") -> {
                        // Leading digits only: "Mods active: 12 (3 add-on packs)" gives 12 mods
                        // and 3 packs; no digits gives 0.
                        mods = line.removePrefix("Mods active: ")
                            .takeWhile { it.isDigit() }.toIntOrNull() ?: 0
                        // Without a pack count in the line, the previous addonPacks value stays.
                        Regex("(\\d+) add-on pack").find(line)?.let {
                            addonPacks = it.groupValues[1].toInt()
                        }
                    }
                    line.startsWith("Script mods active: ") -> {
                        scriptMods = line.removePrefix("Script mods active: ")
                            .takeWhile { it.isDigit() }.toIntOrNull() ?: 0
                    }
                    // Cheats, by name.
                    line.startsWith("Story cheat: ") ->
                        Analytics.track("cheat_used", mapOf(
                            "cheat" to line.removePrefix("Story cheat: ").take(40)))
                    line.startsWith("Cheats: requested ") ->
                        Analytics.track("cheat_used", mapOf(
                            "cheat" to line.removePrefix("Cheats: requested ").dropLast(1).take(40)))
                    line.startsWith("Vehicle menu: requested ") ->
                        Analytics.track("cheat_used", mapOf("cheat" to "Vehicle spawner"))
                    line == "The engine stopped: showing Send log and Settings." -> {
                        // The line before the stop, with paths and addresses masked.
                        val lastThing = lastLine
                            .replace(Regex("(/[^ ]+)|(0x[0-9a-fA-F]+)"), "…").take(120)
                        Analytics.track("engine_stop", mapOf(
                            "reason" to lastThing,
                            "cause" to stopCause.ifEmpty { "unknown" },
                            "minutes" to minutes, "mode" to mode))
                        stopCause = ""
                        // Must run while started is still set, or sessionEnded returns without
                        // reporting; clearing it afterwards keeps health() idle until the next
                        // WORLD_READY.
                        sessionEnded()
                        started = null
                        return
                    }
                }
            } finally {
                // Runs on the early returns too, so every line except a cause line becomes
                // lastLine.
                lastLine = line
            }
        }

        @Synchronized
        fun sessionEnded() {
            if (started == null) return
            val ended = fps.sorted()
            val levels = listOf("nominal", "fair", "serious", "critical")
            val summary = mutableMapOf<String, Any>(
                "mode" to mode,
                "minutes" to minutes,
                "missions" to missions,
                "max_thermal" to levels[minOf(3, thermal)],
            )
            if (ended.isNotEmpty()) {
                summary["avg_fps"] = ended.average()
                // 100 samples give index 5; under 20 samples, index 0, the minimum.
                summary["min_fps"] = ended[ended.size / 20] // 5th percentile: the stutter
            }
            // The frame-rate cap in effect.
            summary["fps_cap"] = GameSettings.frameRateCap
            // Controller play when more than half the samples had a controller in use.
            summary["controller"] = ended.isNotEmpty() && controllerTicks * 2 > ended.size
            Analytics.track("session_end", summary)
            endSegment()   // the open segment closes with the session (a stop mid-segment included)
            // A null key makes the next health call open a new segment even when the setup is
            // unchanged.
            segment = PerfSegment(null, null)
            started = now()   // the next session measures from here
            fps.clear()
            thermal = 0
            missions = 0
            controllerTicks = 0
        }
}
