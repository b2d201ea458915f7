package site.alrevo.app

/**
 * JNI facade over the native BitTorrent session; every call forwards to native code.
 */
object Torrent {

    // Torrent state codes reported by the native side.
    const val CHECKING = 1L
    const val DOWNLOADING = 2L
    const val SEEDING = 3L
    /**
     * Named codes run from 1 to 4; any other value has no constant here.
     */
    const val ERROR = 4L

    /** Creates the session, keeping its state in [stateFolder]. */
    @JvmStatic
    external fun start(stateFolder: String): String?

    /** Registers a torrent; `seedOnly` adds it for seeding without downloading. */
    @JvmStatic
    external fun add(torrentFile: String, savePath: String, wanted: String, seedOnly: Boolean): Int

    @JvmStatic
    external fun poll(): String?

    @JvmStatic
    external fun setPaused(paused: Boolean)
    @JvmStatic
    external fun setDownloading(on: Boolean)
    /**
     * The host and port go to the native side, and the Boolean carries back its result.
     */
    @JvmStatic
    external fun connectPeer(host: String, port: Int): Boolean
    @JvmStatic
    external fun saveResume()
    @JvmStatic
    external fun reannounce()
    /**
     * The return type allows null, so callers must handle a missing message.
     */
    @JvmStatic
    external fun lastError(): String?

    /** Shuts the session down, waiting at most [seconds]. */
    @JvmStatic
    external fun stop(seconds: Double)

    /** Writes the current status into `out`. */
    @JvmStatic
    external fun status(out: LongArray): Boolean
}
