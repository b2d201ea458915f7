/*
 * Runs a single BitTorrent session through the Torrent calls: it either downloads the game into a
 * staging folder or shares an installed complete copy, never both at once. start() must run first,
 * because it stores the context, watches the default network and hooks game-install changes, and
 * the later entry points rely on that. Once begin() opens a session, tick re-posts poll() every
 * second on the main thread. poll() drains log lines, refreshes the shared status array and drives
 * the download or sharing branch. applyRules() turns the background, metered-network and
 * game-running flags into pause or resume, and post() notifies the listeners in changed.
 */
package site.alrevo.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import java.io.IOException

/**
 * Gets the game over BitTorrent and, while the app is open, shares the game files with other
 * players. One session, one torrent, at a time: downloading and sharing never run together.
 */
object TorrentManager {
    /**
     * Holds the fraction of the download already done, as a decimal string, while a download is
     * unfinished; downloadFinished() clears it, and unfinishedDownload reads it back to decide
     * whether download() resumes.
     */
    private const val UNFINISHED_KEY = "torrentDownloadUnfinished"

    /** The staging folder a download writes into, inside the folder it's downloading to. */
    private const val STAGING = ".torrent-download"

    /**
     * Stored switch behind sharingEnabled; it reads as true when it was never set.
     */
    private const val SHARING_KEY = "torrentSharing"

    /** What the one session is doing. */
    enum class Mode { OFF, DOWNLOADING, SHARING }

    /**
     * Set by start(); isAvailable checks it before torrentFile is touched, because torrentFile and
     * stateFolder read it.
     */
    private lateinit var context: Context
    /**
     * The tick, the result of the file-check thread and the network callbacks all come back
     * through this main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only inside this object: SHARING after a sharing session begins, DOWNLOADING after a
     * download begins, OFF in stopSession().
     */
    var mode: Mode = Mode.OFF
        private set

    /** Notified whenever something visible about the state changed. */
    val changed = mutableListOf<() -> Unit>()

    /** Receives the log lines. */
    var log: (String) -> Unit = {}

    /**
     * Persisted; turning it on tries to start sharing, and turning it off ends a running sharing
     * session but leaves a download alone.
     */
    var sharingEnabled: Boolean
        get() = GameSettings.defaults.bool(SHARING_KEY, true)
        set(value) {
            GameSettings.defaults.set(SHARING_KEY, value)
            log("Torrent: sharing turned ${if (value) "on" else "off"}.")
            if (value) startSharingIfPossible()
            else if (mode == Mode.SHARING) stopSession()
            post()
        }

    /**
     * True when the default network lacks the not-metered capability or was lost; applyRules()
     * pauses sharing while it holds.
     */
    private var onExpensiveNetwork = false

    /**
     * Set by gameStarted() and gameStopped(); it only matters for sharing while the session is
     * checking files.
     */
    private var gameRunning = false
    /**
     * The inverse of the last foreground() call; it blocks starting sharing and pauses a running
     * sharing session.
     */
    private var inBackground = false
    /**
     * Makes start() run once and makes foreground() do nothing until start() has run.
     */
    private var started = false

    /** Whether sharing is currently fetching the parts this copy lacks (see fillSharingGaps()). */
    private var gapFill = false
    /**
     * Keeps the too-big-gap message to one log line; nothing here resets it.
     */
    private var gapTooBigLogged = false

    /** Filled by Torrent.status on every poll. */
    private val status = LongArray(14)

    /**
     * False before start(), or when the bundled torrent couldn't be copied out of the assets.
     */
    val isAvailable: Boolean get() = ::context.isInitialized && torrentFile != null

    /**
     * Copies the bundled torrent out of the assets into the app's files on first use, because the
     * Torrent calls take a file path; any failure gives null, and lazy keeps that null.
     */
    private val torrentFile: File? by lazy {
        runCatching {
            val target = File(context.filesDir, "GTA5Webport.torrent")
            context.assets.open("GTA5Webport.torrent").use { source ->
                target.outputStream().use { source.copyTo(it) }
            }
            target
        }.getOrNull()
    }

    /** Torrent's own state (resume data) lives in the app's own files, not the game folder. */
    private val stateFolder: File
        get() = File(context.filesDir, "Torrent").apply { mkdirs() }

    /**
     * Stops re-posting itself once mode is OFF; stopSession() also removes any queued run.
     */
    private val tick = object : Runnable {
        override fun run() {
            poll()
            if (mode != Mode.OFF) handler.postDelayed(this, 1_000)
        }
    }

    private val seedbox = listOf(
        "203.0.113.10" to 30879,
        "203.0.113.11" to 30879,
    )

    /** Connects to the seedbox directly, whenever a session starts or a download stalls. */
    private fun connectSeedbox() {
        // Each address counts when Torrent.connectPeer returns true; nothing is logged when none
        // do.
        val connected = seedbox.count { (host, port) -> Torrent.connectPeer(host, port) }
        if (connected > 0) log("Torrent: asked the seedbox directly ($connected address${if (connected == 1) "" else "es"}).")
    }

    /**
     * Maps the session state in status[0] to a log word; any value not listed reads as idle.
     */
    private fun describe(state: Long): String = when (state) {
        Torrent.CHECKING -> "checking files"
        Torrent.DOWNLOADING -> "downloading"
        Torrent.SEEDING -> "complete, sharing"
        Torrent.ERROR -> "error"
        else -> "idle"
    }

    /**
     * Returns an error message, or null once the session is open. A message from Torrent.start or
     * a negative id from Torrent.add returns before any clock is reset. On success it resets the
     * stall and progress-log clocks so the minute and three-minute checks count from now, and it
     * restarts tick one second out.
     */
    private fun begin(torrent: File, savePath: File, files: List<String>, seedOnly: Boolean): String? {
        Torrent.start(stateFolder.path)?.let { return it }
        val id = Torrent.add(torrent.path, savePath.path, files.joinToString("\n"), seedOnly)
        if (id < 0) return Torrent.lastError()
        log("Torrent: ${if (seedOnly) "sharing" else "downloading"} $id game files (${savePath.name}).")
        // -1 matches no state, so the first poll logs the state.
        lastLogged = -1
        lastProgressLog = 0
        lastMoved = SystemClock.elapsedRealtime()
        lastDoneBytes = 0
        lastReannounce = lastMoved

        // Removing first keeps a single tick chain even when a session begins while an older tick
        // is still queued.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1_000)
        connectSeedbox()
        return null
    }

    /**
     * The last state logged, so each state change is logged once.
     */
    private var lastLogged: Long = -1
    private var lastProgressLog = 0L
    /**
     * When status[4] last grew; watchDownload() measures stalls from here.
     */
    private var lastMoved = 0L
    private var lastDoneBytes = 0L

    /** When a stalled download last asked the trackers, the DHT and the seedbox for more players. */
    private var lastReannounce = 0L

    /**
     * Drains every queued log line first, then refreshes status. If Torrent.status returns false,
     * the rest is skipped and the old values stay. A change of state re-runs applyRules(), because
     * the sharing pause depends on whether the session is checking.
     */
    private fun poll() {
        while (true) {
            val line = Torrent.poll() ?: break
            log("Torrent: $line")
        }
        val before = status[0]
        if (!Torrent.status(status)) return
        if (status[0] != lastLogged) {
            lastLogged = status[0]
            // status[2] is progress in millionths: 425_000 logs as 42% here and reaches update()
            // as the fraction 0.425.
            log("Torrent: ${describe(status[0])} (${status[2] / 10_000}%, ${status[7]} peers).")
        }
        if (before != status[0]) applyRules()

        when (mode) {
            Mode.DOWNLOADING -> {
                // An error ends the download, but stopSession() leaves the staging folder alone,
                // so the message can offer to continue.
                if (status[0] == Torrent.ERROR) {
                    val error = Torrent.lastError()
                    stopSession()
                    finish(InstallError(
                        "networkLost",
                        tr("The torrent download stopped: {arg0}. Continue the download picks up where it stopped.", error ?: "?"),
                    ))
                } else if (status[0] == Torrent.SEEDING) {
                    // Seeding means every wanted piece is present; the staged files are moved into
                    // GameInstall.installFolder.
                    downloadFinished(GameInstall.installFolder)
                } else {
                    if (status[0] == Torrent.DOWNLOADING) {
                        // Stores progress as a fraction: status[2] = 425_000 saves "0.425", which
                        // download() later uses to size the space check when it resumes.
                        GameSettings.defaults.set(UNFINISHED_KEY, (status[2] / 1_000_000.0).toString())
                        watchDownload()
                    }
                    // Also runs while checking, so the checking message reaches the screen.
                    progress?.invoke(update())
                }
            }
            // Sharing has no progress callback and only runs the gap check each second.
            Mode.SHARING -> fillSharingGaps()
            Mode.OFF -> {}
        }
        post()
    }

    /** Logs the download's progress every minute, and when nothing has arrived for three
     *  minutes asks the trackers, the DHT and the seedbox for more players. */
    private fun watchDownload() {
        val now = SystemClock.elapsedRealtime()
        // Only growth in bytes done counts as movement; a non-zero rate alone doesn't reset the
        // stall clock.
        if (status[4] > lastDoneBytes) {
            lastDoneBytes = status[4]
            lastMoved = now
        }
        // begin() zeroes lastProgressLog, so a line is logged on the first downloading poll once
        // the device has been up a minute.
        if (now - lastProgressLog >= 60_000) {
            lastProgressLog = now
            log(
                "Torrent: ${"%.1f".format(status[2] / 10_000.0)}%, ${status[4] / 1_000_000} of" +
                    " ${status[3] / 1_000_000} MB, ${status[5] / 1000} kB/s, ${status[7]} peers connected" +
                    " (${status[8]} complete), ${status[12]} known (${status[13]} complete)" +
                    if (status[1] != 0L) ", paused." else ".",
            )
        }
        // Needs an unpaused session and both clocks at three minutes. begin() sets lastReannounce
        // to the start time, so the first ask comes no sooner than three minutes in, and it
        // repeats at most every three minutes while the stall lasts.
        if (status[1] == 0L && now - lastMoved >= 180_000 && now - lastReannounce >= 180_000) {
            lastReannounce = now
            log("Torrent: nothing arrived for ${(now - lastMoved) / 60_000} minutes (${status[7]} peers" +
                " connected, ${status[8]} complete); asking the trackers and the DHT for more players.")
            Torrent.reannounce()
            connectSeedbox()
        }
    }

    /**
     * Checks the preconditions here, then checks them again on the main thread after the slow file
     * check, because sharing may be switched off, a session begun or the game started in the
     * meantime.
     */
    fun startSharingIfPossible() {
        val torrent = torrentFile ?: return
        if (!started || !sharingEnabled || mode != Mode.OFF || inBackground || GameInstall.isRunning) return
        val gameFolder = GameFolder.found ?: return
        // Only a game folder inside this app's install folder is shared.
        if (!gameFolder.canonicalPath.startsWith(GameInstall.installFolder.canonicalPath)) return

        // Checking the files is slow, so it runs off the main thread; the session is started
        // back on the main thread.
        Thread {
            val report = GameFiles.check(gameFolder)
            // Only the files the folder's manifest lists are shared; with no manifest the list is
            // empty.
            val files = GameFiles.manifestFor(gameFolder)?.let(GameFiles::entries)?.map { it.first } ?: emptyList()
            handler.post {
                if (!report.isComplete) return@post
                if (!sharingEnabled || mode != Mode.OFF || GameInstall.isRunning) return@post
                begin(torrent, gameFolder.parentFile, files, seedOnly = true)?.let {
                    log("Torrent: can't share the game files: $it")
                    // stopSession() also clears a partly opened session and leaves mode OFF.
                    stopSession()
                    return@post
                }
                mode = Mode.SHARING
                // Applies the pause rules at once, so a session started off Wi-Fi pauses straight
                // away.
                applyRules()
                post()
            }
        }.start()
    }

    /** Pauses or resumes the running session: a download never pauses; sharing pauses in the
     *  background, off Wi-Fi, and while it checks files with the game running. */
    private fun applyRules() {
        // With no session, nothing is sent to Torrent.
        if (mode == Mode.OFF) return
        val paused = when (mode) {
            Mode.OFF -> true
            Mode.DOWNLOADING -> false
            // For example, sharing on Wi-Fi in the foreground with the game running pauses only
            // while status[0] is CHECKING, and resumes on the next state change because poll()
            // calls this on every change.
            Mode.SHARING -> inBackground || onExpensiveNetwork || (gameRunning && status[0] == Torrent.CHECKING)
        }
        Torrent.setPaused(paused)
        // Pausing in the background saves the resume data right away.
        if (paused && inBackground) Torrent.saveResume()
    }

    /**
     * While sharing a copy that lacks part of the torrent, downloads the missing part (up to
     * 400 MB) and then shares the whole game; a bigger gap is only logged, and the copy shares
     * what it has.
     */
    private fun fillSharingGaps() {
        // total is status[3] and done is status[4]. With 20_000 MB total and 19_700 MB done, the
        // 300 MB gap is under the limit, so downloading is switched on. A gap of exactly
        // 400_000_000 bytes is still filled; anything above that is only logged.
        val total = status[3]
        val missing = total - status[4]
        if (!gapFill && status[0] == Torrent.DOWNLOADING && total > 0 && missing >= 1 && missing < 400_000_001) {
            gapFill = true
            Torrent.setDownloading(true)
            log("Torrent: sharing fetches the ${missing / 1_000_000} MB this copy lacks, then shares the whole game.")
        } else if (gapFill && status[0] == Torrent.SEEDING) {
            // Goes back to plain sharing once the session reports seeding after a gap fill.
            gapFill = false
            Torrent.setDownloading(false)
            log("Torrent: this copy is now complete; sharing the whole game.")
        } else if (!gapFill && status[0] == Torrent.DOWNLOADING && missing > 400_000_000 && !gapTooBigLogged) {
            gapTooBigLogged = true
            log("Torrent: this copy lacks ${missing / 1_000_000} MB of the torrent, too much to fill while sharing (another game version?); it shares what it has.")
        }
    }

    // MARK: -- The downloader ------------------------------------------------

    private var completion: ((InstallError?) -> Unit)? = null
    /**
     * Both callbacks are set only while a download runs, and finish() clears them.
     */
    private var progress: ((GameInstall.Update) -> Unit)? = null

    /**
     * Clears both callbacks before calling completion, so a completion that starts another
     * download keeps the new callbacks, and a second finish() does nothing.
     */
    private fun finish(error: InstallError?) {
        val done = completion
        completion = null
        progress = null
        done?.invoke(error)
    }

    /**
     * Refuses without a torrent or a file list, then ends any running session, sharing included.
     * Errors found before the session opens go straight to completion, without storing the
     * callbacks.
     */
    fun download(
        destination: File,
        wanted: List<String>,
        progress: (GameInstall.Update) -> Unit,
        completion: (InstallError?) -> Unit,
    ) {
        val torrent = torrentFile
        if (torrent == null) {
            completion(InstallError("sourceUnreadable", tr("This build of the app has no torrent file.")))
            return
        }
        if (wanted.isEmpty()) {
            completion(InstallError("manifestUnreadable", tr("This build of the app has no list of the game's files to download.")))
            return
        }
        if (mode != Mode.OFF) stopSession()

        val staging = File(destination, STAGING)
        // Resumes only when an unfinished fraction is stored and the staging folder still exists;
        // otherwise staging and the session's resume data are wiped.
        val resuming = unfinishedDownload != null && staging.isDirectory
        if (!resuming) {
            staging.deleteRecursively()
            File(stateFolder, "resume.dat").delete()
        }
        staging.mkdirs()

        // The size from the bundled manifest, or an estimate without one.
        val totalBytes = GameFiles.bundledManifest?.let(GameFiles::entries)?.sumOf { it.second } ?: 21_000_000_000L
        val alreadyDone = if (resuming) unfinishedDownload ?: 0.0 else 0.0
        // For example, 21_000_000_000 bytes with 0.4 done leaves 12_600_000_000, so the check
        // below needs 13_600_000_000 bytes free.
        val remaining = (totalBytes * (1 - alreadyDone)).toLong()
        // If StatFs throws, the space check is skipped and the download goes ahead.
        runCatching { StatFs(staging.path).availableBytes }.onSuccess { free ->
            val needed = remaining + 1_000_000_000
            if (free < needed) {
                completion(InstallError(
                    "notEnoughSpace",
                    tr(
                        "Not enough free storage. The download needs {arg0} free" +
                            " (the game files still missing, plus 1 GB to spare), but this phone has {arg1}.",
                        GameFiles.size(needed), GameFiles.size(free),
                    ),
                ))
                // Returns from download() itself, because onSuccess is an inline function.
                return
            }
        }

        this.progress = progress
        this.completion = completion
        // Stored before begin(), so the marker exists even when the session fails to open, and a
        // later call resumes into the same staging folder.
        GameSettings.defaults.set(UNFINISHED_KEY, alreadyDone.toString())
        log("Torrent: ${if (resuming) "continuing the" else "new"} download into ${destination.name} (${remaining / 1_000_000} MB to go).")
        begin(torrent, staging, wanted, seedOnly = false)?.let {
            stopSession()
            finish(InstallError("httpError", it))
            return
        }
        mode = Mode.DOWNLOADING
        applyRules()
        // The first update uses the stored fraction, so a resumed download doesn't start at 0%.
        progress(GameInstall.Update(tr("Finding other players…"), "", alreadyDone))
    }

    fun cancelDownload() {
        if (mode != Mode.DOWNLOADING) return
        // Logged before stopSession(), which zeroes status.
        log("Torrent: download cancelled at ${status[2] / 10_000}%.")
        stopSession()
        // What was downloaded stays in the staging folder, so the download can continue later.
        finish(InstallError(
            "cancelled",
            tr("Cancelled. What was downloaded is kept: Continue the download picks up where it stopped."),
        ))
    }

    private fun stopSession() {
        // Removes tick before stopping, so no poll reads a stopped session. Zeroed status makes
        // sharingSummary and update() read zeros until the next session polls.
        handler.removeCallbacks(tick)
        Torrent.stop(2.0)
        gapFill = false
        mode = Mode.OFF
        status.fill(0)
        post()
    }

    private fun downloadFinished(destination: File) {
        // Logged before stopSession() zeroes status. The session stops before anything moves. The
        // old data folder is then deleted and each staged entry replaces anything with the same
        // name. Any failure reports writeFailed and keeps the unfinished marker.
        log("Torrent: download finished (${status[3] / 1_000_000} MB), every piece checked.")
        stopSession()
        val staging = File(destination, STAGING)
        val target = File(destination, "data")
        // Replaces the data folder, then moves everything from staging into the destination.
        try {
            target.deleteRecursively()
            for (entry in staging.listFiles().orEmpty()) {
                val dest = File(destination, entry.name)
                dest.deleteRecursively()
                if (!entry.renameTo(dest)) throw IOException("couldn't move ${entry.name}")
            }
            staging.delete()
        } catch (e: Exception) {
            finish(InstallError(
                "writeFailed",
                tr("The downloaded files couldn't be moved into place: {arg0}", e.message.orEmpty()),
            ))
            return
        }
        // Copied only after the move, into the data folder that came out of staging.
        GameFiles.bundledManifest?.copyTo(File(target, "manifest.json"), overwrite = true)
        GameSettings.defaults.set(UNFINISHED_KEY, null)
        finish(null)
    }

    /**
     * status[2] in millionths gives both values: 425_000 gives the fraction 0.425 and 42%.
     */
    private fun update(): GameInstall.Update {
        val fraction = status[2] / 1_000_000.0
        val percent = (fraction * 100).toInt()
        // While checking, only the checking message shows, with no speed or peers.
        if (status[0] == Torrent.CHECKING) {
            return GameInstall.Update(
                tr("Checking files already here… {arg0}%", percent),
                tr("Files from an earlier download are checked first, so only what's missing is downloaded."),
                fraction,
            )
        }
        val lines = mutableListOf(
            tr("Downloaded {arg0} of {arg1}", GameFiles.size(status[4]), GameFiles.size(status[3])) +
                if (status[5] > 0) " · ${GameFiles.size(status[5])}/s" else "",
        )
        val peers = status[7]
        lines += if (peers == 0L) tr("Looking for players who share the game…") else tr("Connected to {arg0} players", peers)
        if (status[5] > 0) {
            // For example, 3_000_000_000 bytes left at 5_000_000 a second is 600 seconds, shown as
            // About 10 minutes left; under 90 seconds shows About a minute left.
            val remainingSeconds = (status[3] - status[4]).toDouble() / status[5]
            lines += if (remainingSeconds < 90) tr("About a minute left")
                     else tr("About {arg0} minutes left", (remainingSeconds / 60).toInt())
        }
        return GameInstall.Update(tr("Downloading with Torrent… {arg0}%", percent), lines.joinToString("\n"), fraction)
    }

    private fun post() {
        // Iterates a copy, so a listener may add or remove listeners while being notified.
        changed.toList().forEach { it() }
    }

    /**
     * Starts the manager once: watches whether the default network is metered (sharing pauses
     * on one), restarts sharing whenever the game stops running, and starts sharing if it can.
     */
    fun start(appContext: Context) {
        // A second call returns here, so the network callback and the install listener are
        // registered only once.
        if (started) return
        context = appContext
        started = true

        // Any failure while registering is swallowed, and onExpensiveNetwork stays false.
        runCatching {
            appContext.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                        // Metered counts as expensive; the value is handed to the main thread
                        // before any state changes.
                        val expensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        handler.post {
                            // Repeated reports with the same answer change nothing and notify no
                            // one.
                            if (expensive == onExpensiveNetwork) return@post
                            onExpensiveNetwork = expensive
                            applyRules()
                            post()
                        }
                    }

                    override fun onLost(network: Network) {
                        // Losing the network counts as expensive, so sharing pauses until a
                        // network reports its capabilities again.
                        handler.post { onExpensiveNetwork = true; applyRules() }
                    }
                })
        }

        // Runs on every install change; sharing is only tried while the game isn't running.
        GameInstall.changed.add {
            if (!GameInstall.isRunning) {
                startSharingIfPossible()
            }
        }
        startSharingIfPossible()
    }

    fun gameStarted() {
        gameRunning = true
        // Only re-checks the pause; it never starts or stops a session.
        applyRules()
    }

    fun gameStopped() {
        gameRunning = false
        applyRules()
    }

    fun foreground(on: Boolean) {
        // Before start() the call is ignored, so inBackground keeps its initial false. Coming to
        // the foreground also tries to start sharing, which the background had blocked.
        if (!started) return
        inBackground = !on
        applyRules()
        if (on) startSharingIfPossible()
    }

    // MARK: -- State for display ---------------------------------------------

    val sharingSummary: String get() = when {
        // Checked in order: a disabled switch wins over any running session, and a pause off Wi-Fi
        // wins over checking. A pause caused only by the background falls through to the lines
        // below.
        !sharingEnabled -> tr("Off. Turn it on to help other players download the game faster.")
        mode == Mode.DOWNLOADING -> tr("Starts when the download is done.")
        mode == Mode.SHARING -> when {
            status[1] != 0L && onExpensiveNetwork -> tr("Paused: not on Wi-Fi.")
            status[0] == Torrent.CHECKING -> when {
                // Paused while checking with the game running matches the game-running rule in
                // applyRules().
                status[1] != 0L && gameRunning -> tr("The game files are checked once before sharing; that waits until the game isn't running.")
                else -> tr("Checking the game files once before sharing… {arg0}%", status[2] / 10_000)
            }
            else -> tr(
                "Sharing with {arg0} players · {arg1}/s · {arg2} shared in all",
                status[7], GameFiles.size(status[6]), GameFiles.size(status[10]),
            )
        }
        else -> tr("Shares the game files in the GTA V folder with other players while the app is open, on Wi-Fi only.")
    }

    /**
     * Null when nothing is unfinished or the stored text isn't a number; otherwise the fraction
     * saved last, such as 0.425.
     */
    val unfinishedDownload: Double?
        get() = GameSettings.defaults.string(UNFINISHED_KEY)?.toDoubleOrNull()
}
