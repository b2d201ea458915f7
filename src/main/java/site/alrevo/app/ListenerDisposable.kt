/*
 * Compose effect result that removes the install and torrent change listeners from their
 * registries when the effect is disposed.
 */
package site.alrevo.app

import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(
    private val onInstall: () -> Unit,
    private val onTorrent: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        GameInstall.changed.remove(onInstall)
        TorrentManager.changed.remove(onTorrent)
    }
}
