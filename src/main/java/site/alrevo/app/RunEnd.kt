package site.alrevo.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * How the game's last run ended, as far as Android remembers, and the rule for keeping its
 * log.
 */
internal object RunEnd {
    /** The copy of a run's log, kept when that run stopped or was cut off while playing. */
    const val stoppedName = "native-port-stopped.log"

    /** Android's own account of earlier closings, appended to on each collection. */
    const val diagnosticsName = "android-diagnostics.log"

    private val defaults: Defaults
        get() = GameSettings.defaults

    /** Logs and stores what Android remembers of the closings since the last look, earliest
        first. Returns the description of the latest closing by Android or by a crash, if any. */
    fun collectExitReasons(
        context: Context,
        log: (String) -> Unit,
    ): String? {
        // Before Android 11 (R) there is no exit history to read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val manager = context.getSystemService(ActivityManager::class.java) ?: return null
        val reasons = try {
            // At most 8 records are asked for, so closings older than the 8 newest are never
            // reported.
            manager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
        } catch (_: Throwable) {
            null
        } ?: return null
        // exitReasonsSeen holds the timestamp of the newest closing already reported. With none
        // stored, every remembered closing counts as new.
        val last = defaults.string("exitReasonsSeen")?.toLongOrNull() ?: 0L
        // Only strictly later closings count, so one with the same timestamp as the last seen is
        // skipped.
        val events = reasons.filter { it.timestamp > last }.sortedBy { it.timestamp }
        if (events.isEmpty()) return null
        // This is stored before the log file is written, so a failed write still marks these
        // closings as seen.
        defaults.set("exitReasonsSeen", events.last().timestamp.toString())
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val closedByPlayer = ApplicationExitInfo.REASON_USER_REQUESTED
        val killedKinds = setOf(ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
        val lines = mutableListOf<String>()
        var killedByAndroid: String? = null
        for (event in events) {
            // A player's close, by closedByPlayer or the SwipeUpClean description, takes priority
            // over every other reason and never counts as killed.
            val byPlayer = event.reason == closedByPlayer ||
                event.description == "SwipeUpClean"
            val description = when {
                byPlayer -> "closed by the player"
                event.reason == ApplicationExitInfo.REASON_SIGNALED ->
                    "killed by signal ${event.status}"
                event.reason == ApplicationExitInfo.REASON_LOW_MEMORY ->
                    "closed by Android for memory"
                event.reason == ApplicationExitInfo.REASON_CRASH ->
                    "crashed (Java)"
                event.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ->
                    "crashed (native)"
                event.reason == ApplicationExitInfo.REASON_ANR ->
                    "not responding (ANR)"
                event.reason == ApplicationExitInfo.REASON_EXIT_SELF ->
                    "exited by itself (status ${event.status})"
                event.reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE ->
                    "a permission changed"
                event.reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
                    "closed for using too many resources"
                event.reason == ApplicationExitInfo.REASON_USER_STOPPED ->
                    "stopped by the player"
                event.reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED ->
                    "a dependency died"
                else -> "reason ${event.reason}"
            }
            // The app's importance at the moment of closing.
            val importance = when {
                // Lower importance values mean more important. At or below foreground is on
                // screen, and up to perceptible is visible.
                event.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ->
                    "on screen"
                event.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE ->
                    "visible"
                else -> "in the background"
            }
            val line = "Android: an earlier run ended ${format.format(Date(event.timestamp))}: " +
                "$description; ${event.pss / 1024} MB in use, $importance${event.description?.let { " ($it)" } ?: ""}"
            log(line)
            lines += line
            // Only reasons in killedKinds count. Events run earliest first, so the latest match
            // wins.
            if (!byPlayer && event.reason in killedKinds) killedByAndroid = description
            // Native crashes and ANRs carry a trace: a native tombstone is parsed on Android 12
            // and later, anything else is read as text.
            if (event.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                event.reason == ApplicationExitInfo.REASON_ANR
            ) {
                // A failing trace read drops only that trace; the summary line is already in
                // lines.
                try {
                    event.traceInputStream?.use { stream ->
                        val trace = stream.readBytes()
                        // Only native crashes on Android 12 and later are parsed. Otherwise at
                        // most 80 text lines are kept.
                        lines += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            event.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        ) {
                            try {
                                Tombstone.text(trace)
                            } catch (t: Throwable) {
                                listOf("Tombstone not readable ($t), ${trace.size} bytes")
                            }
                        } else trace.toString(Charsets.UTF_8).lineSequence().take(80).toList()
                    }
                } catch (_: Throwable) {
                }
            }
        }
        val file = File(Paths.documents, diagnosticsName)
        // A missing or unreadable file counts as empty.
        val existing = try {
            file.readText()
        } catch (_: Throwable) {
            ""
        }
        try {
            // Keeps the last 65536 characters, cutting the oldest text first, possibly mid-line.
            file.writeText((existing + lines.joinToString("\n") + "\n").takeLast(64 * 1024))
        } catch (_: Throwable) {
        }
        return killedByAndroid
    }

    /** The unfinished run, kept as the last stopped run. Returns why, when it ended odd. */
    fun keepIfStopped(
        log: File,
        becomesPrevious: Boolean,
    ): String? {
        // The flag is read and cleared together, so one interruption is reported at most once.
        val interrupted = defaults.bool("runEndPlaying")
        defaults.set("runEndPlaying", false)
        if (!log.isFile) return null
        val tail = try {
            RandomAccessFile(log, "r").use { file ->
                val start = (file.length() - 256 * 1024).coerceAtLeast(0L)
                file.seek(start)
                val bytes = ByteArray((file.length() - start).toInt())
                file.readFully(bytes)
                bytes.decodeToString()
            }
        } catch (_: Throwable) {
            ""
        }
        // Any of these markers means the run logged its own stop. This outranks interrupted in the
        // returned reason.
        val clean = "Native trap" in tail ||
            "Native boot stopped:" in tail ||
            "Native game thread stopped:" in tail ||
            "Fatal Error" in tail
        if (!clean && !interrupted) {
            // Clean finish: the stored flag returns to neutral.
            if (becomesPrevious) defaults.set("runEndStoppedIsPrevious", false)
            return null
        }
        try {
            log.copyTo(File(Paths.documents, stoppedName), overwrite = true)
        } catch (_: Throwable) {
        }
        // When true, reportLogs skips the stopped copy, since this log is listed as the previous
        // run.
        defaults.set("runEndStoppedIsPrevious", becomesPrevious)
        return if (clean) {
            "the game stopped"
        } else {
            "the app ended while the game was running (Android closed it, most often for memory, or it crashed)"
        }
    }

    /** True when the previous Android process exited by itself with status 0 or was closed
        by the player. */
    fun lastExitWasClean(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val reason =
            try {
                (
                    context.getSystemService(ActivityManager::class.java)
                        ?.let {
                            // Only the newest record is asked for. With none, the exit is not
                            // clean.
                            it.getHistoricalProcessExitReasons(context.packageName, 0, 1)
                                .firstOrNull()
                        }
                ) ?: return false
            } catch (_: Throwable) {
                return false
            }
        // && binds before ||, so exit-self needs status 0, while REASON_USER_REQUESTED
        // or SwipeUpClean counts regardless of status.
        return reason.reason == ApplicationExitInfo.REASON_EXIT_SELF && reason.status == 0 ||
            reason.reason == ApplicationExitInfo.REASON_USER_REQUESTED ||
            reason.description == "SwipeUpClean"
    }

    /**
     * keepIfStopped reads this on the next start to tell an interrupted run from a finished one.
     */
    fun playing(on: Boolean) {
        defaults.set("runEndPlaying", on)
    }

    /** The logs an error report carries, each with its heading; only those that exist. */
    fun reportLogs(): List<Pair<String, File>> {
        // List order is report order. Entries whose file is missing are dropped at the end.
        val runs = mutableListOf<Pair<String, File>>()
        val diagnostics = File(Paths.documents, diagnosticsName)
        if (diagnostics.isFile) runs += "ANDROID DIAGNOSTICS" to diagnostics
        val stopped = File(Paths.documents, stoppedName)
        // A stopped log that has already become the previous run is not listed twice.
        val lastStopped = stopped.takeIf {
            it.isFile && !defaults.bool("runEndStoppedIsPrevious")
        }
        lastStopped?.let { runs += "LAST STOPPED RUN" to it }
        runs += "PREVIOUS RUN" to File(Paths.documents, "native-port-previous.log")
        runs += "THIS RUN" to File(Paths.documents, "native-port.log")
        return runs.filter { it.second.isFile }
    }

    /** Clears the kept logs once a report has been sent. */
    fun sent() {
        // The previous and current run logs are left in place.
        File(Paths.documents, stoppedName).delete()
        File(Paths.documents, diagnosticsName).delete()
    }
}
