package site.alrevo.app

import android.os.Handler
import android.os.Looper
import android.os.StatFs

/**
 * Status + controls for the background game-file download.
 *
 * Status comes from the engine; while the engine is running the download
 * uses fewer lanes.
 */
object AssetPreloader {
    // Free space to keep on top of what the download still needs.
    private const val RESERVE = 1_000_000_000L

    private val main = Handler(Looper.getMainLooper())
    /**
     * Filled by Engine.preloadStatus: [0] is nonzero while running, [1] is total bytes, [2] is
     * bytes on the device, and [4] is 1 when the server is unreachable.
     */
    private val status = LongArray(5)
    private var ticking = false

    var changed: () -> Unit = {}
    var log: (String) -> Unit = {}

    // Whether the full download was asked for; persisted so it can be resumed.
    private var wanted: Boolean
        get() = GameSettings.defaults.bool("assetPreloadWanted")
        set(value) = GameSettings.defaults.set("assetPreloadWanted", value)

    /** Whether the engine is running; the download uses fewer lanes while it is. */
    var engineRunning = false
        set(value) {
            field = value
            // Lanes change only while a download is in progress. Otherwise start() picks the count
            // itself.
            if (running) Engine.preloadLanes(if (value) 2 else 6)
        }

    var lastError: String? = null
        private set

    /** Whether there is anything to fetch in the background at all. */
    private val streaming: Boolean
        get() = GameFolder.found == null && AssetServer.isServerAddress(GameSettings.assetServer)

    private val running: Boolean get() = status[0] != 0L

    /** Progress text for the status screen, or null when there is nothing to say. */
    val summary: String? get() {
        val s = status
        val total = s[1]
        // This also keeps the percentage below from dividing by zero.
        if (total <= 0) return null
        // For example, 250 MB of 1000 MB gives 25.
        val percent = (s[2] * 100 / total).toInt()
        return when {
            running -> tr("Downloading game files: {arg0}% ({arg1} of {arg2})", percent, GameFiles.size(s[2]), GameFiles.size(s[1]))
            s[2] >= s[1] -> tr("All game files on device")
            lastError != null -> lastError!!
            wanted -> tr("Game file download paused at {arg0}%", percent)
            else -> null
        }
    }

    /** Pause the background download. */
    fun pause() { wanted = false; Engine.preloadStop() }

    /**
     * If the download was wanted but is not running, start it again.
     */
    fun resumeIfNeeded() {
        if (wanted && streaming) start()?.let { log("Preload not resumed: $it") }
    }

    /**
     * Start fetching the rest of the game.
     * Null means it started; otherwise a plain-English reason it didn't.
     */
    fun start(): String? {
        if (!streaming) return tr("Set your game file server first (Play screen).")
        if (running) return null
        val url = GameSettings.assetServer
        // Set before the worker runs, so resumeIfNeeded retries even if this attempt fails.
        wanted = true
        Thread {
            fun fail(message: String) {
                // lastError and changed() are updated on the main thread, not on the worker.
                main.post { lastError = message; changed() }
            }
            val manifest = AssetServer.manifest(url) ?: run {
                fail(tr("The download could not start."))
                return@Thread
            }
            // Wait up to 60 s for the engine to load.
            var waited = 0
            // 600 checks 100 ms apart make the 60 s limit.
            while (!Engine.loaded && waited < 600) { Thread.sleep(100); waited++ }
            if (!Engine.loaded) {
                fail(tr("The download could not start."))
                return@Thread
            }
            AssetServer.use(url)
            Engine.preloadPrepare(manifest.path, Paths.documents.path, Paths.cache.path)
            Engine.preloadStatus(status)
            // Falls back to the manifest's summed entry sizes when the engine reports no total
            // yet.
            val total = if (status[1] > 0) status[1] else GameFiles.entries(manifest).sumOf { it.second }
            // If free space can't be read, it counts as unlimited and the check passes.
            val free = runCatching { StatFs(Paths.documents.path).availableBytes }.getOrDefault(Long.MAX_VALUE)
            val remaining = (total - status[2]).coerceAtLeast(0)
            // For example, with 3 GB remaining and 2.5 GB free, 4 GB is needed, so the user is
            // asked to free 1.5 GB.
            if (free < remaining + RESERVE) {
                main.post {
                    val message = tr(
                        "Not enough free space. The rest of the game needs {arg0} plus {arg1} to spare, but only {arg2} is free. Free up {arg3} and try again.",
                        GameFiles.size(remaining), GameFiles.size(RESERVE),
                        GameFiles.size(free), GameFiles.size(remaining + RESERVE - free),
                    )
                    lastError = message
                    log("Preload: $message")
                    changed()
                }
                return@Thread
            }
            val started = Engine.preloadStart(if (engineRunning) 2 else 6)
            main.post { lastError = if (started) null else tr("The download could not start."); tick() }
        }.start()
        return null
    }

    private fun tick() {
        Engine.preloadStatus(status)
        // status[4] == 1 means the game server could not be reached.
        if (status[4] == 1L) lastError = tr("Could not reach the game server. Check that it is running, then resume.")
        changed()
        // The flag keeps to one pending poll even when tick is called again in the meantime.
        if (running && !ticking) {
            ticking = true
            main.postDelayed({
                ticking = false
                tick()
            }, 1000)
        }
        // Once everything is on the device, stop asking for the download.
        if (!running && status[1] > 0 && status[2] >= status[1]) {
            wanted = false
            log("Preload: all game files on this device.")
        }
    }
}
