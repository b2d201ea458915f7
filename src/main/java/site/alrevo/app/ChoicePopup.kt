package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** A list of choices over its anchor; [selected] is highlighted, a disabled choice can't be picked. */
@Composable
internal fun <T> ChoicePopup(
    choices: List<Choice<T>>,
    selected: T,
    onDismiss: () -> Unit,
    alignment: Alignment,
    onPick: (T) -> Unit,
) {
    Popup(alignment = alignment, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Column(Modifier.background(MenuStyle.header).widthIn(min = 180.dp).padding(vertical = 4.dp)) {
            for (choice in choices) {
                val (press, pressed) = Modifier.pressable(choice.enabled) { onPick(choice.value) }
                val active = choice.value == selected || pressed
                Column(press.background(if (active) MenuStyle.selected else Color.Transparent).padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Label(choice.title, MenuStyle.body(16f, when {
                        active -> MenuStyle.selectedText
                        !choice.enabled -> MenuStyle.disabledText
                        else -> MenuStyle.text
                    }))
                    choice.subtitle?.let { Label(it, MenuStyle.body(12f, if (active) MenuStyle.selectedText else MenuStyle.dimText), maxLines = 3) }
                }
            }
        }
    }
}
