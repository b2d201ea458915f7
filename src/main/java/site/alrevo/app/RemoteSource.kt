package site.alrevo.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

/**
 * Streams an archive over HTTP from archive byte [start] on, with the caller's [headers] (the
 * in-app browser's User-Agent, Cookie and Referer). A dropped connection is opened again at the
 * current byte, a few times in a row ([retries] counts them all). A range goes on only while the
 * server answers 206 from that byte with the same size and ETag; otherwise [rangeSupported] is
 * false, so the next try reads the archive from its start.
 */
internal class RemoteSource(
    private val url: URL,
    start: Long,
    buffer: ByteBuffer,
    /** Files of an earlier try are on disk; only logged. */
    private val resuming: Boolean,
    private val expectedSize: Long?,
    private val expectedEtag: String?,
    private val headers: Map<String, String>,
    private val log: (String) -> Unit,
) : ByteSource(buffer) {
    var etag: String? = null
        private set
    var lastModified: String? = null
        private set
    /** Null while the server hasn't told. */
    var rangeSupported: Boolean? = null
        private set
    var retries = 0
        private set
    private var connection: HttpURLConnection? = null
    private var channel: ReadableByteChannel? = null

    init {
        position = start
    }

    /**
     * Connects. A failure is kept in [failure] and returned by the first fill, so what the
     * server said still reaches the install record; a lost connection is tried again there.
     */
    fun begin() {
        log("Download from ${url.host} at byte $position${if (resuming) ", continuing an earlier install" else ""}")
        try {
            connect()
        } catch (e: IOException) {
            close()
            log("Download: ${e.message}; trying again")
        }
    }

    private fun fail(error: InstallError): ReadableByteChannel? {
        failure = error
        return null
    }

    /** Opens the stream at [position]; null with [failure] set when the download can't go on. */
    private fun connect(): ReadableByteChannel? {
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 30_000
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (position > 0) setRequestProperty("Range", "bytes=$position-")
        }
        connection = conn
        val code = conn.responseCode
        // 416 on a range is the server refusing that byte, handled with the other refusals below.
        if (code !in 200..299 && (position == 0L || code != 416)) {
            return fail(InstallError("httpError", tr("The server answered with error {arg0}. The link may have expired: get it again.", code), url.toString()))
        }
        if (conn.contentType?.startsWith("text/html", ignoreCase = true) == true) {
            return fail(InstallError("webPageNotFile", tr("The link opens a web page, not the file."), url.toString()))
        }
        // "bytes 100-199/200": where the body starts, and the size of the whole file.
        val range = conn.getHeaderField("Content-Range")
        val size = range?.substringAfterLast('/')?.toLongOrNull()
            ?: conn.contentLengthLong.takeIf { it >= 0 }?.plus(position)
        val tag = conn.getHeaderField("ETag")
        val wantedSize = total ?: expectedSize
        val wantedTag = etag ?: expectedEtag
        if (position > 0 && (code != 206 || range?.substringAfter(' ')?.substringBefore('-')?.toLongOrNull() != position)) {
            rangeSupported = false
            return fail(InstallError("httpError", tr("The server can't continue the download where it stopped. Tap Continue the download: the archive is read from its start, and the files already unpacked are kept."), "HTTP $code, Content-Range $range"))
        }
        if ((size != null && wantedSize != null && size != wantedSize) || (tag != null && wantedTag != null && tag != wantedTag)) {
            rangeSupported = false
            return fail(InstallError("corrupted", tr("The file on the server changed since the download started. Tap Continue the download to read the new one from its start."), "size $size, ETag $tag; expected $wantedSize, $wantedTag"))
        }
        rangeSupported = if (position > 0) true else conn.getHeaderField("Accept-Ranges")?.equals("bytes", ignoreCase = true)
        total = size ?: total
        etag = tag
        lastModified = conn.getHeaderField("Last-Modified")
        return Channels.newChannel(conn.inputStream).also { channel = it }
    }

    override fun close() {
        runCatching { channel?.close() }
        connection?.disconnect()
        channel = null
        connection = null
    }

    override fun fill(): Int {
        var tries = 0
        while (true) {
            if (cancelled || failure != null) return -1
            try {
                val input = channel ?: connect() ?: return -1
                buffer.clear()
                val count = input.read(buffer)
                if (count > 0) {
                    position += count
                    return count
                }
                // The end of the file; a stream that ends before the known size was cut off.
                val size = total
                if (size == null || position >= size) return 0
                throw IOException("the stream ended at byte $position of $size")
            } catch (e: IOException) {
                close()
                if (++tries > 5) {
                    failure = InstallError("networkLost", tr("The connection was lost and didn't come back. Tap Continue the download to go on from where it stopped."), e.message)
                    return -1
                }
                retries++
                log("Download: ${e.message}; connecting again at byte $position (try $tries)")
                Thread.sleep(2_000L * tries)
            }
        }
    }
}
