package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Stored as a lambda so it can be passed as item content.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
internal val creditsFooter: @Composable LazyItemScope.() -> Unit =
    { MenuFooter(tr("GTA V Port is a fan project. Not affiliated with or endorsed by Rockstar Games or Take-Two Interactive.")) }
