package site.alrevo.app

import java.nio.ByteBuffer

/** A source that reads into [buffer] and tracks its position, total size, cancellation and failure. */
abstract class ByteSource(val buffer: ByteBuffer) : Unpacker.Source {
    /**
     * Null until the size is known; position counts bytes read so far.
     */
    @Volatile var total: Long? = null
    @Volatile var position = 0L
    @Volatile var cancelled = false
    @Volatile var failure: InstallError? = null
    override fun close() {}
}
