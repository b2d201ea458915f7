package site.alrevo.app

import java.io.IOException
import java.nio.ByteBuffer

/**
 * Bridge to the native unpacker: input is pulled through [Source], and progress,
 * entries, completion and errors are reported through [Sink].
 */
object Unpacker {
    @JvmStatic
    external fun version(): String

    @JvmStatic
    external fun run(source: Source, sink: Sink, buffer: ByteBuffer): Int

    /**
     * Input for the native side. [fill] supplies the next chunk of input and
     * returns its size.
     */
    interface Source {
        @Throws(IOException::class, InterruptedException::class)
        fun fill(): Int

        fun close() {}
    }

    /**
     * Callbacks from the native unpacker.
     */
    interface Sink {
        /** Progress report for bytes written. */
        fun wrote(bytes: Long): Boolean

        // Called for each archive entry.
        @Throws(InterruptedException::class, InstallError::class)
        fun entry(
            path: String,
            size: Long,
            kind: Int,
            encrypted: Boolean,
            headerStart: Long,
            format: String?,
        ): String?

        fun done(path: String?, written: Long): Boolean

        // The unpacker's own error messages with their code.
        fun error(message: String, code: Int)
    }
}
