package site.alrevo.app

import androidx.compose.runtime.Composable

// one screen category
internal data class Category(val title: String,
                    val summary: () -> String,
                    val page: @Composable (PanelStack, MenuFocus) -> Unit,
                    val note: () -> String = { "" },
                    val files: Boolean = false)                               // never shown as chosen, nor opened just by focusing its row
