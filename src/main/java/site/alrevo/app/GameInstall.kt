package site.alrevo.app

/// Decimal file sizes: GB, MB, KB or bytes.
private fun sizeText(b: Long): String = when {
    b >= 1_000_000_000 -> "%.1f GB".format(b / 1e9)
    b >= 1_000_000 -> "%.1f MB".format(b / 1e6)
    b >= 1_000 -> "%.0f KB".format(b / 1e3)
    else -> "$b bytes"
}
