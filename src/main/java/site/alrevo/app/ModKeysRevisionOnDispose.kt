/*
 * Unregisters the given bump callback from ModButton.changed when the Compose effect is disposed.
 */
package site.alrevo.app

import androidx.compose.runtime.DisposableEffectResult

class ModKeysRevisionOnDispose(
    private val bump: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        ModButton.changed.remove(bump)
    }
}
