package site.alrevo.app

import android.util.Log

/**
 * What the app tells the player at start, one alert after another: the warning that the app is
 * free, a newer release on the website (UpdateCheck) and the announcement the feed picks.
 */
internal object StartNotices {
    /** Checks off the main thread, then shows the alerts through [host]; [openPatches] opens Mods & patches. */
    fun show(host: SettingsHost, openPatches: () -> Unit) {
        val log: (String) -> Unit = { Log.i("AlreVo", it) }
        Thread {
            val alerts = mutableListOf<MenuAlert>()
            if (ScamWarning.shouldShow) {
                ScamWarning.countShow()
                alerts += MenuAlert(ScamWarning.TITLE, ScamWarning.BODY, listOf(tr("OK") to {}))
            }
            UpdateCheck.check(log)?.let { (version, post) ->
                alerts += MenuAlert(tr("Update available"), tr("Version {arg0} is out. Get it from the website.", version),
                    listOf(tr("What's new") to { host.openURL(post) }, tr("Later") to {}))
            }
            val feed = Announcements.fetch()
            val (item, skipped) = Announcements.pick(feed.orEmpty(), BuildConfigVersion.name)
            skipped.forEach { log("Announcement skipped: $it") }
            item?.let { news ->
                Announcements.countShow(news.id)
                // Taking the action marks the announcement done, so it is not shown again.
                val act = news.action?.let { action ->
                    Announcements.actionTitle(action) to {
                        Announcements.markDone(news.id)
                        when (action) {
                            "openPatches" -> openPatches()
                            "openURL" -> host.openURL(news.url!!)
                            else -> host.openGameFiles()
                        }
                    }
                }
                alerts += MenuAlert(news.title, news.body, listOfNotNull(act, tr("Close") to {}))
            }
            host.runOnMain { chain(host, alerts) }
        }.start()
    }

    /** Shows the first alert; any of its buttons shows the next. */
    private fun chain(host: SettingsHost, alerts: List<MenuAlert>) {
        val first = alerts.firstOrNull() ?: return
        host.alert(MenuAlert(first.title, first.message, first.buttons.map { (label, action) ->
            label to { action(); chain(host, alerts.drop(1)) }
        }))
    }
}
