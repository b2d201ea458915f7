package site.alrevo.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import java.io.File

// One row edits either the mouse or the swipe sensitivity, depending on the active input.
@Composable
private fun swipeAimRow(focus: MenuFocus, useMouse: Boolean, settings: GameSettings) {
    // Both fields share the range 0.2 to 30.0, and the value is shown to one decimal, so 2.0 reads
    // "2.0×".
    MenuSliderRow(
        focus,
        key = "swipeAim",
        label = tr("Swipe aim sensitivity"),
        value = if (useMouse) settings.mouseAimSensitivity else settings.swipeAimSensitivity,
        min = 0.2,
        max = 30.0,
        display = { String.format("%.1f×", it) },
    ) { if (useMouse) settings.mouseAimSensitivity = it else settings.swipeAimSensitivity = it }
}

@Composable
private fun targetingRow(focus: MenuFocus, settings: GameSettings, host: SettingsHost, state: MutableIntState) {
    MenuChoiceRow(
        focus,
        key = "targeting",
        label = tr("Targeting"),
        options = GameSettings.targetingTitles.mapIndexed { i, s -> Choice(i, s) },
        index = settings.targetingMode,
    ) { v ->
        settings.targetingMode = v
        // The host hears of the new mode before the shared controls refresh runs.
        host.targetingChanged()
        controlsChanged(host, state)
    }
}

/** One toggle row that also tells the host the controls changed. */
private fun LazyListScope.controlsToggleItem(
    focus: MenuFocus,
    host: SettingsHost,
    key: String,
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit
) {
    // The same key identifies the list item and the focus row.
    item(key = key) {
        // onChange runs first, so the host sees the new value when told the controls changed.
        MenuToggleRow(focus, key, title, subtitle, checked) { onChange.invoke(it); host.controlsChanged() }
    }
}

@Composable
private fun DevicePage(host: SettingsHost, stack: PanelStack, focus: MenuFocus) {
    val tier = GameSettings.tier
    MenuList {
        menuHeader(this, tr("This device"))
        item {
            MenuRow(focus, "tier", tier.displaySummary,
                subtitle = tr("Extra memory: unknown. The game may use up to {arg0} MB.", tier.systemLimitMB),
                tone = Tone.DIM)
        }
        item(key = "send") {
            MenuRow(
                focus, "send", tr("Send log to the developer"),
                subtitle = tr("One tap. Helps fix crashes and loading problems"),
                tone = Tone.ACTION,
                onClick = {
                    stack.push(PanelPage(tr("Send log to the developer")) { SendLogPage(host, it) })
                },
            )
        }
        // File.length() returns 0 for a missing file, so absent and empty logs are both dropped,
        // and the alert appears only when neither log has content.
        item(key = "share") {
            MenuRow(
                focus, "share", tr("Share log"),
                subtitle = tr("Save or send this run's log and the previous one yourself"),
                tone = Tone.ACTION,
                onClick = {
                    val files = listOf("native-port.log", "native-port-previous.log")
                        .map { File(Paths.documents, it) }
                        .filter { it.length() > 0 }
                    if (files.isEmpty()) {
                        host.alert(MenuAlert(tr("No log yet"), tr("Start the game once, then try again."),
                            listOf(tr("OK") to {})))
                    } else {
                        // Only the non-empty logs are shared, so this may be one file or both.
                        host.share(files, "text/plain")
                    }
                },
            )
        }
        item(key = "telegram") { telegramRow(focus, host) }
    }
}
