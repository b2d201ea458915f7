/*
 * Decodes a six-int snapshot of control state: each boolean getter tests one bit of word 0, and
 * the value getters read words 1 through 5. Equality and hashing compare the array contents,
 * because a data class would otherwise compare the array by reference.
 */
package site.alrevo.app

/**
 * Control state packed as ints: word 0 holds bit flags, the other words hold plain values.
 */
internal data class ControlHints(val raw: IntArray = IntArray(6)) {

    // ── Bit flags ────────────────────────────────────────────────────────────────────────
    private fun flag(bit: Int) = raw[0] and (1 shl bit) != 0

    /**
     * Bit n is tested with the mask 1 shl n, counted from the lowest bit, so a word 0 of 5 (binary
     * 101) sets specialShown and specialActive.
     */
    val specialShown get() = flag(0)
    val specialReady get() = flag(1)
    val specialActive get() = flag(2)
    val canDetonate get() = flag(3)
    val helpDetonate get() = flag(4)
    val helpShown get() = flag(5)
    val helpContext get() = flag(6)
    val contextPrompt get() = flag(7)
    val radioWheelOpen get() = flag(8)
    val helpExit get() = flag(9)
    val trailerAttached get() = flag(10)
    val selfRadioPlaying get() = flag(11)
    val passenger get() = flag(12)
    val taxiMenu get() = flag(13)
    val phoneBrowser get() = flag(14)
    val phoneCamera get() = flag(15)

    // ── Values ───────────────────────────────────────────────────────────────────────────
    val helpInputs get() = raw[1]
    val vehicleModel get() = raw[2]
    val pedModel get() = raw[3]
    val helpHash get() = raw[4]
    /** The special-ability fill fraction, sent in thousandths. */
    val specialFill get() = raw[5] / 1000f

    override fun equals(other: Any?) = other is ControlHints && raw.contentEquals(other.raw)
    override fun hashCode() = raw.contentHashCode()
}
