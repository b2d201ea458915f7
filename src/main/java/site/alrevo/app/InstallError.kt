package site.alrevo.app

/** A typed install failure carrying the fault kind and an optional
 *  detail about the offending entry. */
class InstallError(val kind: String, message: String, val detail: String? = null)
    : Exception(message) {
    override fun toString(): String {
        // No detail gives "[kind] msg"; detail "x" gives "[kind] msg (x)".
        val suff = detail?.let { " ($it)" } ?: ""
        return "[$kind] $message$suff"
    }
}
