package site.alrevo.app

import androidx.compose.runtime.Composable

/**
 * One screen in a [PanelStack]: a title, an optional note, and composable
 * content that is given the stack it lives in.
 */
internal class PanelPage(
    val title: String,
    val note: String? = null,
    val content: @Composable (PanelStack) -> Unit
)
