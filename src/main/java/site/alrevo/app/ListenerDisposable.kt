package site.alrevo.app

import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(
    private val listener: () -> Unit,
    private val sharing: () -> Unit,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves; both callbacks stop firing.
     */
    override fun dispose() {
        GameInstall.changed.remove(listener)
        TorrentManager.changed.remove(sharing)
    }
}
