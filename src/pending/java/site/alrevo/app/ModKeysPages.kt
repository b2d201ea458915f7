package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each footer only shows one translated string and reads no state.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModKeysCheckedFooter() {
    MenuFooter(tr("Keys the mod checked since the game started."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModKeysCodeFooter() {
    MenuFooter(tr("Keys its code checks. Some only work inside its own menu."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModKeysHoldFooter() {
    // The path names a Settings entry, so rename both together.
    MenuFooter(tr("Touch and hold the button to hold the key. Move or resize it in Settings › Edit controls layout."))
}
