package site.alrevo.app

import java.io.File
import kotlin.comparisons.compareValues

class ModKeysScanInlinedSortedBy1<T> : Comparator<File> {
    /**
     * Orders by name alone, case-sensitive and lexicographic, so "b10" precedes "b9".
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
