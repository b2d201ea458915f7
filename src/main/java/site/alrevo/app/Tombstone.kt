/*
 * Turns a serialized tombstone protobuf into readable lines by splitting its bytes into (field
 * number, value) pairs, then reparsing nested messages with the same splitter. `text` reads the
 * top-level message and takes the crashing thread id from field 6. It emits the signal line, each
 * cause, the abort message, then the matching thread's name and at most `MAX_FRAMES` frames. Bad
 * lengths make `fields` throw rather than return partial pairs.
 */
package site.alrevo.app

/**
 * Renders an Android tombstone protobuf as text lines: signal, causes, abort message and the
 * crashed thread's backtrace. The protobuf wire format is walked by hand.
 */
object Tombstone {

    // Upper bound on the backtrace frames printed for the crashed thread.
    private const val MAX_FRAMES = 64

    /**
     * `idx` is a one-element array so the advanced cursor is visible to the caller. Each byte adds
     * its low 7 bits at the next shift, and a byte that is non-negative as a signed value ends the
     * number. For example, 0x96 0x01 gives 0x16 or (1 shl 7), which is 150.
     */
    private fun varint(b: ByteArray, idx: IntArray): Long {
        var v = 0L
        var shift = 0
        while (true) {
            val byte = b[idx[0]++].toInt()
            v = v or ((byte and 0x7f).toLong() shl shift)
            if (byte >= 0) return v
            shift += 7
        }
    }

    /** Parsed wire fields: (fieldNumber, varint/fixed64 Long | length-delimited byte[]); fixed32 fields are skipped. */
    internal fun fields(b: ByteArray): List<Pair<Int, Any>> {
        val out = ArrayList<Pair<Int, Any>>()
        val idx = intArrayOf(0)
        while (idx[0] < b.size) {
            val tag = varint(b, idx)
            val field = (tag ushr 3).toInt()
            when (val wire = (tag and 7).toInt()) {
                0 -> out.add(field to varint(b, idx))
                1 -> {
                    require(idx[0] + 8 <= b.size)
                    var v = 0L
                    // The value is little-endian: byte i fills bits 8i to 8i+7. Masking with 0xff
                    // stops negative bytes from sign-extending over higher bits.
                    for (i in 0 until 8) v = v or ((b[idx[0] + i].toLong() and 0xff) shl (8 * i))
                    idx[0] += 8
                    out.add(field to v)
                }
                2 -> {
                    val len = varint(b, idx).toInt()
                    require(len >= 0 && idx[0] + len <= b.size)
                    out.add(field to b.copyOfRange(idx[0], idx[0] + len))
                    idx[0] += len
                }
                // The four bytes are stepped over, and no pair is recorded for this field.
                5 -> idx[0] += 4
                else -> throw IllegalStateException("wire type $wire")
            }
        }
        return out
    }

    /**
     * Only the first occurrence of a repeated field is used. An absent field or an unexpected
     * value type yields "".
     */
    private fun string(fields: List<Pair<Int, Any>>, number: Int): String =
        when (val v = fields.firstOrNull { it.first == number }?.second) {
            is ByteArray -> v.toString(Charsets.UTF_8)
            is Long -> v.toString()
            else -> ""
        }

    fun text(bytes: ByteArray): List<String> {
        val top = fields(bytes)
        val tid = top.firstOrNull { it.first == 6 }?.second as Long?
        val out = ArrayList<String>()

        top.firstOrNull { it.first == 10 }?.let {
            val sig = fields(it.second as ByteArray)
            val fault = sig.firstOrNull { f -> f.first == 9 }
                ?.let { f -> ", fault address 0x" + java.lang.Long.toHexString(f.second as Long) }.orEmpty()
            out.add("Tombstone: signal ${string(sig, 2)} (${string(sig, 4)})$fault, thread $tid")
        }
        top.filter { it.first == 15 }.forEach { c ->
            out.add("Cause: " + string(fields(c.second as ByteArray), 1))
        }
        top.firstOrNull { it.first == 14 }?.let {
            out.add("Abort message: ${(it.second as ByteArray).toString(Charsets.UTF_8)}")
        }

        // Thread map entries: key (field 1) is the thread id, value (field 2) the thread itself.
        val threads = top.filter { it.first == 16 }
            .map { fields(it.second as ByteArray) }
        // A null `tid` matches no entry, so the report ends with the "not in the report" line.
        val crashed = threads.firstOrNull { t -> t.any { it.first == 1 && it.second == tid } }
            ?.firstOrNull { it.first == 2 }
            ?.let { fields(it.second as ByteArray) }
        if (crashed == null) {
            out.add("Tombstone: crashing thread $tid not in the report.")
            return out
        }
        out.add("Crashed thread: " + string(crashed, 2))

        crashed.filter { it.first == 4 }.take(MAX_FRAMES).forEachIndexed { i, entry ->
            val f = fields(entry.second as ByteArray)
            val pc = (f.firstOrNull { it.first == 1 }?.second as Long?) ?: 0L
            val map = string(f, 4)
            val off = f.firstOrNull { it.first == 5 }?.second ?: 0
            val suffix = if (map.isNotEmpty()) " ($map+$off)" else ""
            // For example, i=3 and pc=0x1234 print "  #03 pc 0000000000001234 " followed by field
            // 6's text and the suffix.
            out.add("  #%02d pc %016x  %s%s".format(i, pc, string(f, 6), suffix))
        }
        return out
    }
}
