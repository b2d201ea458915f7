package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** A category row: its title over its summary. */
@Composable
internal fun MenuItemRow(
    title: String,
    subtitle: () -> String,
    selected: Boolean,
    modifier: Modifier,
    onTap: () -> Unit,
    focusReq: FocusRequester,
) {
        // Pressing opens the panel; pressing also gives the row the selected look.
        val (pressable, pressed) = Modifier.pressable(onClick = onTap)
        val plain = !selected && !pressed
        val scope = rememberCoroutineScope()
            // Focus opens the panel only for a row not already chosen, so refocusing the
            // chosen row never reopens it. The menu's first focus, as a key leaves touch mode,
            // opens nothing: the open page is entered once that key is through, or by the key
            // itself where the window hands it on to the activity.
            Box(modifier.fillMaxWidth()
                .background(if (plain) MenuStyle.row else MenuStyle.selected)
                .focusRequester(focusReq)
                .onFocusChanged { if (it.isFocused) { if (!MenuGamepad.focused) scope.launch { if (!MenuGamepad.focused) MenuGamepad.focusStart?.invoke() } else if (!selected) onTap() } }
                .then(pressable)
                .padding(start = 10.dp, top = 0.dp, end = 6.dp, bottom = 0.dp),
                contentAlignment = Alignment.CenterStart) {
                Column {
                    Label(title, MenuStyle.body(15f, if (plain) MenuStyle.text else MenuStyle.selectedText))
                    Label(subtitle(), MenuStyle.body(11f, if (plain) MenuStyle.dimText else MenuStyle.selectedText))
                }
            }
}
