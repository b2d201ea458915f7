package site.alrevo.app

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
private fun SettingsHost.TelegramItem(focus: MenuFocus) {
    MenuRow(
        focus, "telegram",
        tr("Five Star Port on Telegram"),
        null,
        tr("Official updates, help and the latest version"),
        tone = Tone.ACTION,
        onClick = { openURL("https://channel.example/updates") },
    )
}

@Composable
private fun GraphicsPage(host: SettingsHost, focus: MenuFocus) {
    val s = GameSettings
    var version by remember { mutableIntStateOf(0) }
    // Bumped after each change so the keyed list below is rebuilt with the new values.
    fun changed() { version++ }
    val inGame = host.engineRunning
    val listState = rememberLazyListState()
    // Keyed on version so every row is rebuilt with fresh values after a change. listState is
    // remembered outside the key, so the scroll position survives each rebuild.
    key(version) {
        MenuList(state = listState) {
            menuHeader(tr("Graphics"))

            // Presets, frame rate, memory cap and detail options are only listed while the engine
            // is not running.
            if (!inGame) {
                for (p in s.tier.allowed) item("preset$p") {
                    // Heavier presets stay selectable and only carry a warning in their subtitle.
                    val heavy = s.tier.risky(p)
                    MenuRow(focus, "preset$p", title = p.title +
                            (if (p == s.tier.recommended) tr(" (recommended)") else ""),
                        subtitle = tr("Detail level, default {arg0}p · ", p.height) + p.detail +
                            (if (heavy) tr("\n\u26a0\ufe0e Heavier than this phone's recommended setting: may run out of memory or overheat.") else ""),
                        selected = p == s.graphicsPreset,
                        onClick = {
                            s.graphicsPreset = p; host.resolutionChanged(); changed()
                        })
                }
            }
            item("resolution") {
                val renderHeight = s.renderHeight
                val sizeNow = currentSize(s.renderHeight)
                val warning = memoryWarning(renderHeight)
                // Height 0 is listed first, and "Use Auto" resets to it. A new height is stored
                // and applied before any memory warning appears, so "Keep it" needs no action.
                MenuChoiceRow(focus, "resolution",
                    title = tr("Resolution"),
                    subtitle = tr("Renders at {arg0}×{arg1}", sizeNow.first, sizeNow.second) +
                        (if (inGame) "" else tr(" · changes right away")) +
                        (if (warning != null) "\n\u26a0\ufe0e $warning" else ""),
                    choices = (listOf(0) + GraphicsConfiguration.resolutionChoices).map { h ->
                        if (!fitsMemory(h))
                            // Heights that may not fit memory remain choosable, with a note.
                            Choice(h, resolutionTitle(h), tr("Likely too much for this device's memory"))
                        else Choice(h, resolutionTitle(h))
                    },
                    value = renderHeight,
                    valueLabel = resolutionTitle(renderHeight) + if (!fitsMemory(renderHeight)) " \u26a0\ufe0e" else "",
                    onValueChanged = { h ->
                        s.renderHeight = h; host.resolutionChanged(); changed()
                        val alertText = memoryWarning(h)
                        if (alertText != null) host.alert(MenuAlert(
                            title = tr("This resolution may be too much"),
                            message = alertText,
                            buttons = listOf(
                                tr("Keep it") to {},
                                tr("Use Auto") to { s.renderHeight = 0; host.resolutionChanged(); changed() },
                            ),
                        ))
                    })
            }
            // This also changes the render size, so resolutionChanged runs with the rebuild.
            item("fill") {
                MenuToggleRow(focus, "fill",
                    title = tr("Fill the screen"),
                    subtitle = tr("Render at the screen's shape instead of stretching 16:9"),
                    value = s.matchScreenShape,
                    onValueChanged = { s.matchScreenShape = it; host.resolutionChanged(); changed() })
            }
            if (!inGame) item("framerate") { framerateItem(focus, s) { version++ } }
            item("fps") { fpsItem(s, focus) { version++ } }
            // hotItem gets no callback, so its changes do not rebuild the list.
            item("hot") { hotItem(focus, s) }
            if (!inGame) item("memorycap") { memoryCapItem(focus, s) { version++ } }
            if (!inGame) for (d in GraphicsDetail.all) item("detail-${d.option}") {
                detailItem(d, s, focus) { version++ }
            }
        }
    }
}
