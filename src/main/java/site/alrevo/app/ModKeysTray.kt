/*
 * Draws the on-screen mod keys from a ModKeysState: a tray of key chips, a dpad and a typing bar,
 * each composed only while its state flag is set. Most chips are ModKey boxes that report press
 * and release to a callback, usually state.press with a key code, and some toggle a pin on long
 * press. The typing bar either turns text edits into key codes passed to state.type or, when
 * state.request is set, edits a length-bounded text that goes to finishTyping. The callbacks
 * change the state, and the state decides what is composed next.
 */
package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** A single key chip. Pressing and releasing it reports down/up;
 *  an optional long-press fires a secondary action (e.g. pin/unpin in the tray). */
@Composable
private fun ModKey(label: String, accent: Boolean, modifier: Modifier = Modifier, pressed: (Boolean) -> Unit, longPressed: (() -> Unit)? = null) {
    // True from touch-down until release or cancel; it only drives the chip's background and text
    // colour.
    var isDown by remember { mutableStateOf(false) }
    // Read at each press, so a chip whose key changes under the same label sends the new one.
    val onPressed by rememberUpdatedState(pressed)
    // A null long-press callback leaves long presses doing nothing beyond the normal down/up.
    val onLongPressed by rememberUpdatedState(longPressed)
    Box(
        modifier
            .heightIn(min = 40.dp)
            .background(if (isDown) MenuStyle.selected else Color(1f, 1f, 1f, 0.12f), shape = RoundedCornerShape(8.dp))
            .then(if (accent) Modifier.border(1.5.dp, Theme.accent, RoundedCornerShape(8.dp)) else Modifier)
            .pointerInput(label) {
                // onPress runs on every touch, so a long-pressed chip still sends its down and up
                // around the long-press action.
                detectTapGestures(
                    onLongPress = { onLongPressed?.invoke() },
                    onPress = {
                        isDown = true; onPressed(true)
                        tryAwaitRelease()
                        isDown = false; onPressed(false)
                    },
                )
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(label, MenuStyle.body(14f, if (isDown) MenuStyle.selectedText else MenuStyle.text))
    }
}

/** The on-screen mod keys: while the tray is open, a row with the menu chips, Type, Enter and the
 *  pinned keys above all keys grouped by rank; the dpad on the lower left while it is shown; and
 *  the typing bar while typing. */
@Composable
fun ModKeysOverlay(state: ModKeysState) {
    // Safe-drawing insets keep the tray, dpad and typing bar clear of system bars and cutouts.
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        if (state.trayOpen) {
            Column(
                Modifier.align(Alignment.TopCenter).padding(top = 60.dp)
                    .widthIn(max = 540.dp).fillMaxWidth()
                    .background(Color(0f, 0f, 0f, 0.62f), RoundedCornerShape(14.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // A menu code with no name still gets a chip showing only the ☰ symbol.
                    for (code in state.menuChips) ModKey("☰ ${ModKeysState.name(code) ?: ""}", false, pressed = { state.press(code, it) })
                    // Acts only on release: the tray closes and typing starts, and no key code is
                    // sent.
                    ModKey("⌨ ${tr("Type")}", false, pressed = { down -> if (!down) { state.close(); state.typing = true } })
                    // Sends code 13 under the Enter label, with down and up like any other chip.
                    ModKey("Enter", false, pressed = { state.press(13, it) })
                    // A pinned code is shown here only if it has a name and is not already a menu
                    // chip, so one key never appears twice in this row; long press unpins it.
                    for (code in state.pinned) if (ModKeysState.name(code) != null && code !in state.menuChips)
                        ModKey(ModKeysState.name(code)!!, true, pressed = { state.press(code, it) }, longPressed = { state.togglePin(code) })
                }
                // The key grid is capped at 170 dp and scrolls beyond that.
                Column(Modifier.heightIn(max = 170.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keys are grouped by rank, and ranks are drawn in ascending order; within a
                    // rank they keep their order in state.keys and wrap every 8. For example, 11
                    // keys of one rank give a row of 8 and a row of 3.
                    state.keys.groupBy(ModKeysState::rank).toSortedMap().forEach { (_, row) ->
                        for (rowKeys in row.chunked(8)) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // The border marks pinned keys, and long press pins or unpins. An
                            // unnamed code shows "?".
                            for (code in rowKeys) ModKey(ModKeysState.name(code) ?: "?", code in state.pinned, Modifier.weight(1f),
                                pressed = { state.press(code, it) }, longPressed = { state.togglePin(code) })
                            // Spacers fill short rows up to 8 equal weights, so the 3 chips of a
                            // partial row keep the width of chips in a full row.
                            for (i in rowKeys.size until 8) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        // The dpad sits in the left 40% of the screen, aligned to that area's bottom-right corner.
        if (state.dpadShown) Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth(0.4f).padding(bottom = 14.dp),
            contentAlignment = Alignment.BottomEnd,
        ) {
            val each = 46.dp
            val labels = listOf("▲", "▼", "◀", "▶", "OK", "↩\ufe0e")
            // Each pair is (column, row) in a 3×3 grid with a 50 dp pitch. With 46 dp chips, three
            // cells span 2·50+46 = 146 dp, the size of the box below. OK at (1, 1) lands at offset
            // 50, 50.
            val cells = listOf(1 to 0, 1 to 2, 0 to 1, 2 to 1, 1 to 1, 2 to 2)
            // The 73 dp offset is half the grid's width.
            Box(Modifier.offset(x = 73.dp).size(146.dp), contentAlignment = Alignment.TopStart) {
                var i = 0
                // The i-th code takes the i-th label and cell. The index advances before the zero
                // check, so a 0 code leaves its slot empty instead of shifting the later keys.
                for (code in state.navKeys) {
                    val index = i++
                    if (code == 0) continue
                    val (col, row) = cells[index]
                    ModKey(labels[index], false, Modifier.offset(x = 50.dp * col, y = 50.dp * row).size(each), pressed = { state.press(code, it) })
                }
            }
        }
        if (state.typing) TypingBar(state, Modifier.align(Alignment.BottomCenter))
    }
}

/** The text box opened by the Type chip, focused on open. Without a request, typed characters are
 *  sent as keys and deletions as the delete key; with a request the label and initial text come from
 *  it and the text is kept within its max length. Done or the IME action finishes typing. */
@Composable
private fun TypingBar(s: ModKeysState, modifier: Modifier) {
    // A null request means free typing, where edits are sent as keys.
    val request = s.request // (label, initial, maxLength)
    // Keyed on request, so a new request resets the text to its initial value with the cursor at
    // the end.
    val bar = remember(request) { TextFieldValue(request?.second ?: "", TextRange((request?.second ?: "").length)) }
    var value by remember(request) { mutableStateOf(bar) }
    val focus = remember { FocusRequester() }
    // Runs once each time the bar enters composition, focusing the field so the keyboard opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        modifier.fillMaxWidth().background(Color(0.1f, 0.1f, 0.1f, 0.95f)).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(request?.first ?: tr("Typing to mods"), MenuStyle.body(15f), Modifier.padding(end = 10.dp))
        Box(Modifier.weight(1f).background(Color(1f, 1f, 1f, 0.1f)).padding(8.dp)) {
            BasicTextField(
                value, { next ->
                    if (request != null) {
                        // An edit that would exceed maxLength is dropped whole, not cut down. With
                        // a limit of 8, a paste that makes 10 characters leaves the text
                        // unchanged.
                        if (next.text.length <= request.third) value = next
                    } else {
                        // Typing is forwarded as keys, not text edits: diff against the last seen value
                        if (next.text.length > value.text.length && next.text.startsWith(value.text))
                            // Only the appended characters are sent, and those with no key mapping
                            // are skipped. Going from "ab" to "abc" sends the key for 'c'.
                            s.type(next.text.drop(value.text.length).mapNotNull(ModKeysState::typedKey))
                        else if (next.text.length < value.text.length)
                            // A shrink by n characters sends n delete keys. Other edits, such as a
                            // same-length replace or a mid-text insert, send nothing.
                            s.type((next.text.length until value.text.length).map { s.deleteKey })
                        // The field's text is kept either way, so the next edit is diffed against
                        // what the field shows.
                        value = next
                    }
                },
                Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = MenuStyle.body(15f),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { s.finishTyping(true, value.text) }),
                singleLine = true, cursorBrush = SolidColor(MenuStyle.text),
            )
        }
        // Done and the keyboard's Done action both finish with true and the current text.
        MenuButton(tr("Done"), Modifier.padding(start = 10.dp), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) { s.finishTyping(true, value.text) }
    }
}
