package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.LogUploaderFooter() {
    // Keep this list matching what the upload actually sends.
    MenuFooter(tr("Sends this run's game log and the previous one: your phone model, Android version, app settings and what the game printed. No personal data, photos or contacts."))
}
