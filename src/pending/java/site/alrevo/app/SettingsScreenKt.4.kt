package site.alrevo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(host: SettingsHost) {
    // One entry of the settings menu; the files entry opens the game files instead of a page.
    class Category(
        val title: String,
        val note: () -> String = { "" },
        val summary: () -> String = { "" },
        val files: Boolean = false,
        val page: @Composable PanelStack.(MenuFocus) -> Unit = {},
    )

    var cacheBytes by remember { mutableLongStateOf(EngineFiles.cacheSizeBytes()) }
    var gamepadVolume by remember { mutableStateOf(GameSettings.gamepadVibration) }
    var menuThemeKey by remember { mutableStateOf(GameSettings.menuTheme) }

    // Controls is only listed when a gamepad or joystick is connected.
    val hasHardwareGamepad = remember {
        val deviceIds = android.view.InputDevice.getDeviceIds()
        deviceIds.any { id ->
            android.view.InputDevice.getDevice(id)?.let { device ->
                val sources = device.sources
                // This compares with equality rather than testing for any overlap. The gamepad and
                // joystick constants include shared input-class bits, so a nonzero AND alone would
                // also match devices such as keyboards.
                val isGamepad = (sources and android.view.InputDevice.SOURCE_GAMEPAD) ==
                    android.view.InputDevice.SOURCE_GAMEPAD
                val isJoystick = (sources and android.view.InputDevice.SOURCE_JOYSTICK) ==
                    android.view.InputDevice.SOURCE_JOYSTICK
                isGamepad || isJoystick
            } ?: false
        }
    }
    // The list is remembered once, but each page lambda reads the state delegates when it runs, so
    // pages still see current values.
    val rootCategories = remember {
        buildList {
            add(Category(tr("Sound")) { gamepadVolumePage(gamepadVolume, onRumbleChanged = { gamepadVolume = it }) })
            add(Category(tr("Graphics")) { graphicsPage(true) })
            add(Category(tr("Menu user interface")) {
                menuThemePage(
                    key = menuThemeKey,
                    hueDegrees = GameSettings.menuHue,
                    onThemeChanged = { menuThemeKey = it },
                )
            })
            if (hasHardwareGamepad) {
                add(Category(tr("Controls"), note = { tr("Remap keys and pick how each controller brand counts") }) {
                    RemapPage(RemapContext.Settings, requestFocus = true)
                })
            }
            add(Category(tr("Mods"), note = { modsSummaryShort() }) { ModsPage() })
            add(Category(tr("Notifications")) { notificationsPage() })
            add(Category(tr("System")) { systemPage(cacheBytes, onClearCache = { cacheBytes = 0 }) })
            add(Category(tr("Other")) { otherPage(isTV) })
            add(Category(tr("Game files"), files = true))
        }
    }
    var openTitle by remember {
        // TV starts on the first category's title; elsewhere an empty title means the plain
        // category list.
        mutableStateOf(if (isTV) rootCategories.getOrNull(0)?.title.orEmpty() else "")
    }

    var selected by remember { mutableIntStateOf(0) }
    var note by remember { mutableStateOf(rootCategories.getOrNull(0)?.summary().orEmpty()) }
    val focuses = remember { mutableListOf<FocusRequester>() }
    var stack by remember { mutableStateOf(PanelStack(null)) }

    // The order matters: an open subpage is popped first. On TV or in the landscape panel, the
    // root page leaves settings; otherwise clearing the title returns to the list.
    val close: () -> Unit = {
        when {
            stack.canPop -> stack = stack.pop()
            isTV || host.landscapePanel -> host.close()
            else -> openTitle = ""
        }
    }
    BackHandler { close() }

    fun openCategory(index: Int) {
        val category = rootCategories.getOrNull(index) ?: return
        when {
            category.files -> host.openGameFiles()
            else -> {
                selected = index
                note = category.note().ifEmpty { category.summary() }
                // Each open replaces the whole stack with a single page. A nested description
                // overrides the bottom note, and a null description falls back to the category
                // note, then its summary.
                stack = PanelStack(PanelPage(category.title) { focus ->
                    val nestedFocus = remember(index) {
                        MenuFocus { description ->
                            note = description ?: category.note().ifEmpty { category.summary() }
                        }
                    }
                    category.page(focus, nestedFocus)
                })
            }
        }
    }

    fun cycleCategory(delta: Int) {
        var next = selected
        // Adding the size before the modulo keeps the result non-negative, since Kotlin's %
        // follows the sign of the left operand. With 9 entries, selected 0 and delta -1, this
        // gives (0 - 1 + 9) % 9 = 8. The loop stops on coming back to the start, so it cannot spin
        // when every other entry is the files one.
        do {
            next = (next + delta + rootCategories.size) % rootCategories.size
        } while (rootCategories[next].files && next != selected)
        openCategory(next)
    }

    // Cycle among the settings categories, skipping the one that leaves the menu.
    fun Int.hopFrom(start: Int, delta: Int): Int {
        var next = this
        // At most one full lap. If no step lands on a page category, the tab's own index is
        // returned.
        repeat(rootCategories.size) {
            next = (next + delta + rootCategories.size) % rootCategories.size
            if (!rootCategories[next].files) return next
        }
        return start
    }

    // Keyed on the stack, so focus is restored to the selected entry after every open or pop.
    // requestFocus throws when its requester is not attached yet, hence the runCatching and
    // getOrNull.
    DisposableEffect(stack) {
        runCatching {
            focuses.getOrNull(selected)?.requestFocus()
        }
        onDispose {}
    }

    val title = if (stack.canPop) stack.current!!.title else openTitle
    val panelContent: @Composable () -> Unit = if (stack.canPop) {
        { stack.let { panelStack -> panelStack.current?.content?.invoke(panelStack) } }
    } else {
        {
            if (isTV) {
                Row(Modifier.selectableGroup(), Arrangement.spacedBy(16.dp)) {
                    rootCategories.forEachIndexed { index, category ->
                        TabPill(
                            selected = index == selected,
                            label = category.title,
                            modifier = Modifier.menuItem(index, focuses).tvCategoryTab(
                                focuses = focuses,
                                previousIndex = { selected.hopFrom(index, -1) },
                                nextIndex = { selected.hopFrom(index, 1) },
                            ),
                            onFixedAxisDirection = { direction ->
                                when (direction) {
                                    Left -> cycleCategory(-1)
                                    Right -> cycleCategory(1)
                                    else -> Unit
                                }
                            },
                            onClick = { openCategory(index) },
                            onFocus = {
                                selected = index
                                note = rootCategories[index].summary()
                            },
                            narrow = true,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                val current = rootCategories[selected]
                ChoiceCard(
                    title = current.title,
                    body = note.ifEmpty { current.summary() },
                    selected = false,
                    onClick = { openCategory(selected) },
                    modifier = Modifier.menuItem(selected, focuses),
                    indexLabel = "${selected + 1}/${rootCategories.size}",
                )
            } else {
                Column(Modifier.selectableGroup()) {
                    rootCategories.forEachIndexed { index, category ->
                        SettingsRow(
                            title = category.title,
                            body = category.summary(),
                            selected = false,
                            onClick = { openCategory(index) },
                            onFocus = {
                                val description = category.summary()
                                if (selected != index || note != description) {
                                    selected = index
                                    note = description
                                }
                            },
                            modifier = Modifier.menuItem(index, focuses),
                        )
                    }
                }
            }
        }
    }

    if (isTV) {
        MenuScaffold(
            title = title,
            note = note,
            subpage = stack.canPop,
            focuses = focuses,
            onBack = close,
        ) {
            panelContent()
            Spacer(Modifier.height(16.dp))
            MenuHint(tr("D-pad to move + OK to confirm + Back button to return"))
        }
    } else {
        // The portrait root list skips the scaffold and draws its own title row.
        if (stack.canPop || host.landscapePanel) {
            MenuScaffold(
                title = title,
                note = note,
                subpage = stack.canPop,
                focuses = focuses,
                onBack = close,
            ) {
                panelContent()
            }
        } else {
            Box(Modifier.fillMaxSize().statusBarsPadding()) {
                LazyColumn(Modifier.fillMaxWidth()) {
                    item { PanelTitle(textKey = Key.Settings, subpage = false, onBack = { close() }) }
                    itemsIndexed(rootCategories) { index, category ->
                        SettingsRow(
                            title = category.title,
                            body = category.summary(),
                            selected = false,
                            onClick = { openCategory(index) },
                            onFocus = {},
                        )
                    }
                    if (isWeb) item { MenuHint("F11 enters / exits fullscreen") }
                }
            }
        }
    }
}

private fun currentSize(renderHeight: Int, preset: GraphicsPreset = GameSettings.graphicsPreset): Pair<Int, Int> =
    GraphicsConfiguration.size(
        preset,
        renderHeight,
        Screen.width,
        Screen.nativeHeight,
        GameSettings.matchScreenShape,
    )

private fun fitsMemory(renderHeight: Int): Boolean {
    val graphicsPreset = GameSettings.graphicsPreset
    val (width, height) = currentSize(renderHeight, graphicsPreset)
    return GraphicsConfiguration.fitsMemory(
        width,
        height,
        GraphicsConfiguration.textureQuality(graphicsPreset),
        GameSettings.tier,
    )
}

private fun graphicsNote(host: SettingsHost): String {
    val settings = GameSettings
    var text = if (host.engineRunning) {
        tr("Changes apply the next time you start the game. ")
    } else {
        tr("Resolution changes apply right away. ") + tr("Presets apply when you press Play.")
    }
    if (settings.tier.risky(settings.graphicsPreset)) {
        text += tr(" Presets above the recommended one can run out of memory or overheat on this phone; if a launch fails, the game falls back automatically.")
    }
    if (settings.tier.lowMemory && settings.graphicsPreset != GraphicsPreset.LITE) {
        text += tr(" On this iPhone every preset keeps Ultra Performance's resolution, textures and draw distance, so the world keeps loading.")
    }
    val warning = memoryWarning(settings.renderHeight)
    // U+FE0E asks for the text form of the warning sign rather than the emoji form.
    return if (warning != null) "\u26a0\ufe0e $warning $text" else text
}

// Null when the resolution fits in memory; otherwise a warning, naming a lower fitting
// resolution when Auto fits as well.
private fun memoryWarning(renderHeight: Int): String? {
    if (fitsMemory(renderHeight)) return null
    // A height of 0 means Auto, so every choice counts as lower than it.
    val limit = if (renderHeight > 0) renderHeight else Int.MAX_VALUE
    val lower = GraphicsConfiguration.resolutionChoices
        .filter { it < limit && fitsMemory(it) }
        .maxOrNull()
    // Auto is suggested only when the current choice is not already Auto and Auto itself fits.
    if (lower != null && renderHeight != 0 && fitsMemory(0)) {
        return tr(
            "Likely too much for this device's memory: textures may turn grey or the game may close. Try Auto or {arg0}p.",
            lower,
        )
    }
    return tr("Likely too much for this device's memory: textures may turn grey or the game may close. Try a lower resolution or lower textures.")
}

private fun modsSummaryShort(): String {
    val enabledCount = ModStore.enabledCount()
    // With nothing enabled, a description is shown instead of "0 mods on".
    if (enabledCount == 0) {
        return tr("Cars, skins and script mods, put in with a tap and switched on or off one by one.")
    }
    return tr("{arg0} mods on", enabledCount)
}

private fun resolutionTitle(height: Int): String {
    // Auto shows the height it resolves to on this screen and preset.
    if (height == 0) return tr("Auto ({arg0}p)", currentSize(0).second)
    if (height == Screen.nativeHeight) return tr("Native ({arg0}p)", height)
    return "${height}p"
}
