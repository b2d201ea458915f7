package site.alrevo.app

/** A section of a scanned binary: virtual address and size, raw offset and size, and whether it holds code. */
class CodeKeysSection(val va: Int, val size: Int, val raw: Int, val rawSize: Int, val code: Boolean)
