package site.alrevo.app

import androidx.compose.runtime.MutableState
import kotlin.Pair

// Counts failed tries of Dropdrive's page. From the second failure in a row it gets the file through
// Dropdrive's direct link instead, at once or after asking the user.
fun dropdriveFailed(
    host: SettingsHost,
    catalogState: MutableState<GameFileCatalog>,
    tabState: MutableState<Pair<String, String>>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
    textState: MutableState<String>,
    reason: String,
    asking: Boolean = false,
): Boolean {
    val fails = (GameSettings.defaults.intOrNull("gameFilesDropdriveFailures") ?: 0) + 1
    GameFolder.log("Game files: Dropdrive page try failed ($reason), $fails in a row")
    val link = catalogState.value.primary.directLink
    // Returning false tells the caller the link was not taken, either on the first failure or when
    // no direct link exists.
    if (fails < 2 || link == null) {
        GameSettings.defaults.set("gameFilesDropdriveFailures", fails)
        return false
    }
    fun takeTheLink() {
        // Clearing the count means a later page failure starts again from one.
        GameSettings.defaults.set("gameFilesDropdriveFailures", null)
        GameFolder.log("Game files: getting Dropdrive's file through its hotlink")
        startInstall(
            host, tabState, messageState, busyState, catalogState, textState,
            GameInstall.Source.Link(link, id = catalogState.value.primary.id)
        )
    }
    if (!asking) {
        takeTheLink()
        return true
    }
    // The count stays stored while the user decides, so after "Not now" the next failure asks
    // again.
    GameSettings.defaults.set("gameFilesDropdriveFailures", fails)
    host.alert(
        MenuAlert(
            tr("Get the file directly?"),
            tr("Dropdrive's page didn't start the download. The app can get the same file through Dropdrive's direct link instead."),
            listOf(tr("Not now") to {}, tr("Get it directly") to ::takeTheLink),
        )
    )
    // True even if the user declines.
    return true
}
