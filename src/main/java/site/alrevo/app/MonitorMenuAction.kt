package site.alrevo.app

/**
 * Polls a menu action's result every 250 ms and gives up after a minute. The
 * answer is shown as the menu notice and cleared five seconds later, unless a
 * newer notice has taken its place.
 */
internal class MonitorMenuAction(
    private val token: Int,
    private val activity: MainActivity,
    private val result: () -> String?,
    private val started: Long,
) : Runnable {

    override fun run() {
        // A changed noticeToken means a newer notice owns the slot, so this poll stops without
        // reposting.
        if (token != activity.noticeToken) return
        // The result is checked before the timeout, so an answer that arrives late still wins.
        val detail = result() ?: if (System.currentTimeMillis() - started > 60_000) {
            tr("The game didn't respond. Return to normal gameplay and try again.")
        } else {
            null
        }
        if (detail == null) {
            // Reposts itself until a result or the timeout gives a detail.
            activity.handler.postDelayed(this, 250)
            return
        }
        activity.setMenuNotice(detail)
        activity.handler.postDelayed({
            if (token == activity.noticeToken) activity.setMenuNotice(null)
        }, 5_000)
    }
}
