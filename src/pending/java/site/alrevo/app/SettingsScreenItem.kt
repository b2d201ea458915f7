package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/** the category rows. */
class SettingsScreenItem(private val items: List<Category>,
                         private val categories: List<Category>,
                         private val host: SettingsHost,
                         private val rowHeight: androidx.compose.ui.unit.Dp,
                         private val categoryFocus: List<FocusRequester>,
                         private val chosen: MutableIntState,
                         private val note: MutableState<String>,
                         private val stack: MutableState<PanelStack>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Rows index items but open panels by the same index into categories, so both lists must
        // share order.
        val category = items[i]
        val selected = i == chosen.intValue && !category.files
        // Pressing opens the panel for every row, files rows included; hovering gives the row the
        // selected look.
        val (pressable, hovered) = Modifier.pressable {
            openPanel(categories, host, chosen, note, stack, i)
        }
        val plain = !selected && !hovered
            // Focus opens the panel only for a non-files row not already chosen, so refocusing the
            // chosen row never reopens it.
            Box(Modifier.fillMaxWidth().height(rowHeight)
                .background(if (plain) MenuStyle.row else MenuStyle.selected)
                .focusRequester(categoryFocus[i])
                .onFocusChanged { if (it.isFocused) { MenuGamepad.focused = true; if (!category.files && i != chosen.intValue) openPanel(categories, host, chosen, note, stack, i) } }
                .then(pressable)
                .padding(start = 10.dp, top = 0.dp, end = 6.dp, bottom = 0.dp),
                contentAlignment = Alignment.CenterStart) {
                Label(category.title, MenuStyle.body(15f, if (plain) MenuStyle.text else MenuStyle.selectedText))
            }
    }
}
