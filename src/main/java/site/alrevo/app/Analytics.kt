/*
 * Collects usage events into an in-memory queue that is mirrored to stats-queue.json, and posts
 * them in batches of at most 50 together with fixed device fields and the install ID. start must
 * run first: it sets the install ID, endpoint, queue file and common fields, reloads the saved
 * queue, and schedules periodic sends. Until then, track and flushSoon return without doing
 * anything. After start, queue changes, file saves and network sends all go through one
 * single-thread executor, so they never overlap.
 */
package site.alrevo.app

import android.content.Context
import android.content.pm.ApplicationInfo
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// Anonymous usage stats, queued in stats-queue.json and posted in batches. Debug builds: off unless
// `debug.alrevo.stats` names an http endpoint; release builds always report.
object Analytics {
    /**
     * A single thread keeps appends, trims, saves and sends in sequence, so the queue needs no
     * lock.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    lateinit var installID: String
        private set
    /**
     * Null disables sending only: send returns at once, but events still queue and are saved.
     */
    private var endpoint: String? = null
    private lateinit var file: java.io.File
    private var pending = mutableListOf<JSONObject>()
    private var sending = false
    private lateinit var common: JSONObject

    fun start(context: Context) {
        val defaults = GameSettings.defaults
        // Generated once and stored in settings, so later launches reuse the same ID.
        installID = defaults.string("statsInstallID") ?: run {
            val fresh = java.util.UUID.randomUUID().toString().lowercase()
            defaults.set("statsInstallID", fresh)
            fresh
        }
        // The property is read by reflection. Any failure, or a value not starting with "http",
        // leaves the endpoint null.
        endpoint = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            runCatching {
                @Suppress("PrivateApi")
                (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                    .invoke(null, "debug.alrevo.stats") as String)
            }.getOrNull()
                ?.takeIf { it.startsWith("http") }
        } else {
            "https://portal.example/api/stats"
        }
        file = java.io.File(context.filesDir, "stats-queue.json")
        // If the file is missing or is not a JSON array of objects, the exception is swallowed and
        // pending stays empty.
        runCatching { val array = JSONArray(file.readText()); pending = (0 until array.length()).map { array.getJSONObject(it) }.toMutableList() }

        val tier = GameSettings.tier
        common = JSONObject()
            .put("app_version", Theme.appVersion)
            .put("device", tier.model)
            .put("android", android.os.Build.VERSION.RELEASE)
            .put("memory_limit_mb", tier.memoryLimitMB)
            .put("physical_memory_gb", tier.physicalMemoryMB / 1024)
            .put("language", AppLanguage.current.rawValue)
            .put("platform", "android")
        track("app_open")
        // The first send runs after 20 s. Each later send starts 300 s after the previous one
        // finishes.
        executor.scheduleWithFixedDelay({ send() }, 20, 300, TimeUnit.SECONDS)
    }

    fun track(event: String, properties: Map<String, Any> = emptyMap()) {
        // Events tracked before start are dropped.
        if (!::file.isInitialized) return
        val props = JSONObject()
        properties.forEach { (key, value) -> props.put(key, value) }
        val entry = JSONObject().put("e", event).put("t", System.currentTimeMillis()).put("u", java.util.UUID.randomUUID().toString().lowercase()).put("p", props)
        executor.execute {
            pending.add(entry)
            // Only the newest 500 are kept. For example, a 501st entry pushes out the oldest one.
            if (pending.size > 500) pending = pending.takeLast(500).toMutableList()
            save()
        }
    }

    fun flushSoon() {
        if (!::file.isInitialized) return
        executor.schedule({ send() }, 1, TimeUnit.SECONDS)
    }

    private fun send() {
        val url = endpoint ?: return
        if (sending || pending.isEmpty()) return
        // Takes the oldest 50 events. With 120 pending, 50 are sent and 70 wait for the next run.
        val batch = pending.take(50)
        sending = true
        val status = runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(JSONObject().put("id", installID).put("common", common).put("events", JSONArray(batch)).toString().toByteArray()) }
                responseCode.also { disconnect() }
            }
        }.getOrDefault(0)
        sending = false
        // 200 or 400: the sent batch is dropped from the queue. Any other status keeps it for a later retry.
        if (status == 200 || status == 400) {
            // Removes the sent count from the head of the queue, never more than it holds. Events
            // added since the batch was taken stay queued.
            repeat(minOf(batch.size, pending.size)) { pending.removeAt(0) }
            save()
        }
    }

    /**
     * The whole queue is rewritten each time. Write errors are ignored.
     */
    private fun save() = runCatching { file.writeText(JSONArray(pending).toString()) }
}
