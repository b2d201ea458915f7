package site.alrevo.app

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogWriter(private val file: File, previous: File) {
    private val out: Writer = run {
        val start = file.length()
        // Keep the last log as the previous one unless the current file is still small.
        if (start > 16384L || !previous.exists()) {
            previous.delete()
            file.renameTo(previous)
        }
        // outputStream truncates, so when the current file is small and a previous log exists, the
        // current content is dropped.
        file.outputStream().bufferedWriter()
    }
    /**
     * Counts characters written since opening, excluding the notice lines. It starts at zero
     * because the file was just truncated.
     */
    private var bytes = 0L
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * One writer and one SimpleDateFormat are shared; SimpleDateFormat is not thread-safe.
     */
    @Synchronized
    fun write(line: String) {
        // Limits are checked against the total before this line, so the line that crosses a limit
        // is still kept.
        val keep = when {
            bytes >= CEILING -> isStop(line)
            bytes >= CAP -> isStop(line) ||
                line.startsWith("Health:") || line.startsWith("Perf:") ||
                line.startsWith("Error") || line.startsWith("Memory") ||
                line.startsWith("App ")
            else -> true
        }
        if (!keep) return
        val out = "[${time.format(Date())}] $line\n"
        this.out.write(out)
        bytes += out.length
        // True only on the line that crosses the limit, so each notice is written once. For
        // example, 67,108,800 + 100 crosses 67,108,864.
        if (bytes - out.length < CAP && bytes >= CAP) {
            this.out.write("Log full (64 MB): from here only Health, Perf, Memory, error and stop lines are saved.\n")
        }
        if (bytes - out.length < CEILING && bytes >= CEILING) {
            this.out.write("Log full (128 MB): from here only the lines saying why the game stopped are saved.\n")
        }
        // Flushed after every line so written lines reach the file even if the process dies right
        // after.
        this.out.flush()
    }

    private companion object {
        // Past this point only Health, Perf, Memory, error and stop lines are kept.
        const val CAP = 64L * 1024 * 1024

        // Past this point only the lines that say why the game stopped are kept.
        const val CEILING = 2L * CAP

        fun isStop(line: String) =
            line.startsWith("Fatal") || line.startsWith("Native trap") ||
                line.startsWith("Native boot stopped:") ||
                line.startsWith("Native game thread stopped:") ||
                line.startsWith("Engine stopped at unported host function:")
    }
}
