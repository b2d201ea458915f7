package site.alrevo.app

import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Reads game data and the manifest from a game server over HTTP.
 */
object AssetServer {
    /** App User-Agent, "AlreVo/<version> (Android)". */
    private val agent: String
        get() = "AlreVo/${Theme.appVersion} (Android)"

    /** The server URL assets stream from, without a trailing slash. Set by [use]. */
    @Volatile private var server = ""

    /**
     * Load one piece of game data into [out], which is [out.capacity] bytes at absolute [offset], and
     * return how many were read, 0 past the end of the file, or -1 on failure. Blocks until then.
     * [path] is the manifest path. The file size, when the server reports it, goes to [total].
     */
    @Suppress("unused")
    @JvmStatic
    fun fetch(path: String, offset: Long, out: ByteBuffer, total: LongArray): Long {
        // A first IOException gets one retry; the second is logged and ends in -1. Other
        // throwables aren't caught here.
        for (tries in 0 until 2) {
            try {
                // The Range end is inclusive: offset 100 with a 4096-byte out asks for
                // "bytes=100-4195". Encoding keeps "/" so the path's segments survive.
                val connection = open("$server/data/${Uri.encode(path, "/")}", "bytes=$offset-${offset + out.capacity() - 1}")
                var read = 0
                try {
                    val status = connection.responseCode
                    // The size of the file, whichever status carries it.
                    connection.getHeaderField("Content-Range")?.let { range ->
                        range.substringAfterLast('/').toLongOrNull()?.let { total[0] = it }
                    }
                    if (status == 416) {
                        // Past the end of the file.
                        connection.disconnect()
                        return 0
                    }
                    // Only 206 means the range was honoured; a 200 would carry the file from byte
                    // 0, not from offset.
                    if (status != 206) {
                        log("Asset range HTTP $status, $path, server ${connection.getHeaderField("Server") ?: "?"}")
                        connection.disconnect()
                        return -1
                    }

                    val buffer = ByteArray(64 * 1024)
                    // Ask only for what fits in out.
                    connection.inputStream.use { stream ->
                        while (read < out.capacity()) {
                            // Each read is capped at the space left in out, so put never overflows
                            // it: with 10 bytes left, at most 10 are read.
                            val n = stream.read(buffer, 0, minOf(buffer.size, out.capacity() - read))
                            // A stream that ends early yields a short count rather than an error.
                            if (n < 0) break
                            out.put(buffer, 0, n)
                            read += n
                        }
                    }
                } catch (e: Throwable) {
                    // Disconnects on any failure before rethrowing; an IOException then counts as
                    // a failed try.
                    connection.disconnect()
                    throw e
                }
                // A full read leaves the connection open for reuse; a short one closes it.
                if (read != out.capacity()) connection.disconnect()
                return read.toLong()
            } catch (e: IOException) {
                if (tries == 1) {
                    log("Asset range failed: $path: ${e.message}")
                    return -1
                }
                // The retry fills out from its start again.
                out.clear()
            }
        }
        return -1
    }

    private fun open(url: String, range: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Milliseconds: 15 s to connect, 25 s for each read.
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("User-Agent", agent)
            // No range means a plain GET for the whole body.
            range?.let { setRequestProperty("Range", it) }
        }

    /** The version named at the head of the server's manifest, or null when it can't be read. */
    fun listVersion(address: String): String? {
        // A partial GET for the version at the head of the list, not the whole file.
        return try {
            val connection = open("$address/data/manifest.json", "bytes=0-65535")
            try {
                // 200 is accepted too, as a server may ignore Range and send the whole file; only
                // the first 4096 bytes are checked.
                if (connection.responseCode !in listOf(200, 206)) return null
                val head = connection.inputStream.use { it.readBytes() }
                    .let { it.copyOf(min(it.size, 4096)) }
                    .decodeToString().trim()
                // Only a body that looks like the manifest counts.
                if (!head.startsWith("{") || "\"files\"" !in head) return null
                versionOf(head)
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            // Any failure, a timeout included, reads as an unknown version.
            null
        }
    }

    /**
     * The server's file list, downloaded to [into]. A new file replaces the old one. Null when the
     * download fails.
     */
    fun downloadManifest(address: String, into: File): File? {
        return runCatching {
            val connection = open("$address/data/manifest.json", null)
            try {
                if (connection.responseCode != 200) {
                    log("Game server: manifest.json HTTP ${connection.responseCode}.")
                    // This return leaves downloadManifest itself, and finally still disconnects.
                    return null
                }
                into.parentFile?.mkdirs()
                // Into a new file and then rename, so a download that dies halfway doesn't leave a
                // truncated manifest at into.
                val staging = File("${into.path}.part")
                connection.inputStream.use { from -> staging.outputStream().use { from.copyTo(it) } }
                // If the rename fails, the old file is deleted and the rename tried once more.
                if (!staging.renameTo(into)) {
                    into.delete()
                    staging.renameTo(into)
                }
                into
            } finally {
                connection.disconnect()
            }
        }.onFailure { log("Game server: manifest.json failed: ${it.message}") }.getOrNull()
    }

    /** Whether [text] is an http or https URL with a host. */
    fun isServerAddress(text: String): Boolean =
        runCatching {
            // An unknown protocol or malformed text throws here, which gives false.
            val url = URL(text)
            (url.protocol == "http" || url.protocol == "https") && url.host.isNotEmpty()
        }.getOrDefault(false)

    /** Whether [serverVersion] and the bundled manifest's version are both known and differ. */
    fun otherVersion(serverVersion: String?): Boolean {
        // Reads only the first 4096 bytes, the same head that listVersion checks.
        val installed = GameFiles.bundledManifest?.let { mf ->
            runCatching { mf.inputStream().use { it.readNBytes(4096).decodeToString() } }.getOrNull()
        }?.let(::versionOf)

        // No version on either side isn't proof they differ.
        return !serverVersion.isNullOrEmpty() && !installed.isNullOrEmpty() && serverVersion != installed
    }

    fun manifest(address: String): File? {
        // A bundled manifest is used when there is one; otherwise it's downloaded.
        return GameFiles.bundledManifest ?: downloadManifest(address, File(Paths.cache, "server-manifest.json"))
    }

    fun use(address: String) {
        // Kept as the base address only, without a trailing slash.
        server = address.trimEnd('/')
        // Engine gets the same trimmed address.
        Engine.setAssetServer(server)
    }

    /** The "version" inside [listHead], the opening of a manifest, or "" when there is none. */
    fun versionOf(listHead: String): String =
        Regex("\"version\"\\s*:\\s*\"([^\"]*)\"").find(listHead)?.groupValues?.get(1).orEmpty()

    /** Where messages about failed requests go. */
    var log: (String) -> Unit = {}
}
