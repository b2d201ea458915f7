package site.alrevo.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A last-in, first-out stack of panel pages. The root page is the panel itself; a
 * drill-in pushes a page and going back pops one.
 */
internal class PanelStack(root: PanelPage) {

    /** Every page from root to current. The last is what is shown. */
    val pages: SnapshotStateList<PanelPage> = mutableStateListOf(root)

    /** The page currently shown. */
    val top: PanelPage
        get() = pages.last()

    /** Drill into [page]. */
    fun push(page: PanelPage) {
        // The snapshot list notifies Compose, so readers of top recompose after a push or pop.
        pages.add(page)
    }

    /**
     * Go back one page. Returns false when already at the root.
     */
    fun pop(): Boolean {
        // The root is never removed, so pages is never empty and top's last() cannot throw.
        if (pages.size <= 1) return false
        pages.removeAt(pages.size - 1)
        return true
    }
}
