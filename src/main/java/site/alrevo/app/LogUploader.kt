/*
 * Collects diagnostic logs, an optional save file and a device line into one plain-text body,
 * posts it over HTTP and turns the reply into a (title, message) pair. SendLogPage gathers a note
 * and the save choice, runs LogUploader.send on a plain thread, then pops itself and shows the
 * result as an alert. send takes the logs from RunEnd.reportLogs, trims each one to a byte budget
 * with trimmed, appends the save as base64 and posts with a fixed length. Only a 200 reply counts
 * as sent and is reported to RunEnd.
 */
package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Shown as the last item of SendLogPage.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.LogUploaderFooter() {
    MenuFooter(tr("Sends this run's game log and the previous one: your phone model, Android version, app settings and what the game printed. No personal data, photos or contacts."))
}

/**
 * Sends the diagnostic logs (trimmed), optionally the newest save file
 * (base64), a device description and a note to the log endpoint.
 */
object LogUploader {

    private const val ENDPOINT = "https://logs.example/api/log"
    /**
     * Both budgets are in bytes and apply to the raw log bytes before they go into the body.
     */
    private const val PER_LOG = 1_800_000 // default trim budget per log file
    private const val HEAD = 256_000      // head kept whole when trimming

    // Debug builds can point reports at another endpoint via a system property.
    private fun endpoint(context: Context): String {
        // Only a debuggable build looks for the override. Other builds use ENDPOINT every time.
        if (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            try {
                // SystemProperties is reached by reflection. Any failure, or a value that does not
                // start with http, falls back to ENDPOINT.
                val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                (get.invoke(null, "debug.alrevo.logs") as String)
                    .takeIf { it.startsWith("http") }?.let { return it }
            } catch (_: Throwable) {}
        }
        return ENDPOINT
    }

    /** Newest save slot; files with an extension are skipped. */
    fun latestSave(): File? =
        File(Paths.documents, "userdata/Documents/Rockstar Games/GTA V/Default")
            .listFiles()
            ?.filter { it.name.startsWith("SGTA5") && !it.name.contains('.') }
            ?.maxByOrNull { it.lastModified() }

    /** Returns (title, message). */
    fun send(context: Context, note: String, includeSave: Boolean): Pair<String, String> {
        // The save is read whole into memory. A read failure leaves save null, which also gives
        // the logs the larger budget.
        val save = if (includeSave) latestSave()?.let { runCatching { it.name to it.readBytes() }.getOrNull() } else null

        val body = ByteArrayOutputStream()
        // Entries are (name, file) pairs. Names ending in RUN share the run budget, and every
        // other log gets a small fixed one.
        val logs = RunEnd.reportLogs()
        // Grow the run trim when no save needs space.
        val totalBudget = if (save == null) 3_600_000 else 2_800_000
        // Example: two RUN logs and no save give 3,600,000 / 2 = 1,800,000 each, and with a save
        // 1,400,000 each. The budget never drops below 400,000, and with no RUN logs the total is
        // divided by 1.
        val runBudget = maxOf(400_000, totalBudget / maxOf(1, logs.count { it.first.endsWith("RUN") }))
        for ((name, file) in logs) {
            // Unreadable or empty files are skipped entirely, header included.
            val data = runCatching { file.readBytes() }.getOrNull() ?: continue
            if (data.isEmpty()) continue
            body.write("===== $name (${file.name}) =====\n".toByteArray())
            // Other logs get 65,536 bytes, which is less than HEAD, so trimmed keeps only their
            // first 65,536 bytes plus the cut marker.
            body.write(trimmed(data, if (name.endsWith("RUN")) runBudget else 65_536))
            body.write("\n".toByteArray())
        }
        if (save != null) {
            val (name, data) = save
            body.write("===== SAVE ($name, ${data.size} bytes, base64) =====\n".toByteArray())
            // Base64.DEFAULT breaks the output into lines, so the save spans many lines between
            // its two markers.
            body.write(Base64.encode(data, Base64.DEFAULT))
            body.write("\n===== END SAVE =====\n".toByteArray())
        }
        // If nothing readable was found, the "No log yet" pair returns without opening a
        // connection.
        if (body.size() == 0) return tr("No log yet") to tr("Start the game once, then try again.")

        return try {
            val conn = (URL(endpoint(context)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 60_000
                readTimeout = 60_000
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                // The device line joins the model, the Android release and the tier's memory
                // limit.
                setRequestProperty("X-Device", GameSettings.tier.model + " · Android " +
                    Build.VERSION.RELEASE + " · " + GameSettings.tier.memoryLimitMB + " MB limit")
                setRequestProperty("X-App-Version", Theme.appVersion)
                // The note is cut to 400 characters and URL-encoded, so that newlines and other
                // characters that a header value cannot hold get through.
                setRequestProperty("X-Note", Uri.encode(note.take(400)))
                setRequestProperty("X-Platform", "android")
                // The body size is known, so the request streams with a fixed Content-Length
                // instead of being buffered or chunked.
                setFixedLengthStreamingMode(body.size())
            }
            conn.outputStream.use { body.writeTo(it) }
            val code = conn.responseCode
            val json = try {
                // Codes of 400 and above carry their body on errorStream. A body that is not JSON
                // gives a null json and does not fail the send.
                JSONObject((if (code < 400) conn.inputStream else conn.errorStream)
                    .bufferedReader().readText())
            } catch (_: Throwable) { null }
            conn.disconnect()
            // Only exactly 200 counts as sent. Any other code, even another 2xx, returns the error
            // pair with the server's error text when it gave one.
            if (code == 200) {
                RunEnd.sent()
                tr("Log sent, thank you!") to
                    tr("Reference: {arg0}. Mention it if you also ask for help in the community.",
                        json?.optString("id")?.ifEmpty { null } ?: "-")
            } else {
                tr("Couldn't send the log") to
                    (json?.optString("error")?.ifEmpty { null }
                        ?: tr("Try again later, or use Share log instead."))
            }
        } catch (e: IOException) {
            tr("Couldn't send the log") to tr("No internet connection? Try again, or use Share log instead.")
        }
    }

    fun trimmed(data: ByteArray, limit: Int = PER_LOG): ByteArray {
        // Example: 3,000,000 bytes at a limit of 1,800,000 keep the first 256,000 and the last
        // 1,544,000 bytes, with a marker saying 1,200,000 bytes were cut. The result is the limit
        // plus the marker's length.
        if (data.size <= limit) return data
        // Budgets below HEAD keep only the head.
        val head = minOf(HEAD, limit)
        return data.copyOfRange(0, head) +
            "\n… ${data.size - limit} bytes cut …\n".toByteArray() +
            data.copyOfRange(data.size - (limit - head), data.size)
    }
}

@Composable
internal fun SendLogPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus {} }
    var note by remember { mutableStateOf("") }
    val hasSave = remember { LogUploader.latestSave() != null }
    // Defaults to including the save whenever one exists. The toggle row appears only in that
    // case.
    var includeSave by remember { mutableStateOf(hasSave) }
    var sending by remember { mutableStateOf(false) }

    MenuList {
        item { MenuHeading("Send log") }
        item(key = "note") {
            MenuTextField(
                note,
                tr("What happened? (optional)"),
                false,
                { note = it },
                {},
            )
        }
        if (hasSave) {
            item(key = "save") {
                MenuToggleRow(
                    focus,
                    "save",
                    tr("Include my latest save"),
                    tr("Game progress only, about 0.5 MB, so the developer can load the game where it happened"),
                    value = includeSave,
                    onToggle = { includeSave = it },
                )
            }
        }
        item(key = "send") {
            MenuRow(
                focus,
                "send",
                tr(if (sending) "Sending…" else "Send"),
                null,
                tone = Tone.ACTION,
                enabled = !sending,
                onClick = {
                    sending = true
                    // The upload runs off the main thread; the result is shown back on it.
                    Thread {
                        val result = LogUploader.send(GameSettings.context, note, includeSave)
                        host.runOnMain {
                            // The page is popped before the alert. sending is never set back,
                            // since the page has left by then.
                            stack.pop()
                            host.alert(MenuAlert(result.first, result.second, listOf(tr("OK") to {})))
                        }
                    }.start()
                },
            )
        }
        item { LogUploaderFooter() }
    }
}
