/*
 * Hosts the settings screen: a category column on the left, the open category's PanelStack of
 * pages on the right, and a note bar and back prompt below. SettingsScreen builds the category
 * list on each composition, adding Cheats only while the engine runs and Game files only while it
 * doesn't. open() replaces the panel with a fresh stack rooted at the chosen category's page. The
 * pages here write GameSettings directly, bump a local counter wrapped in key() so the list is
 * rebuilt with the new values, and tell the host about changes that affect controls, resolution or
 * targeting. Pad focus moves between the category column and the open page with left and right,
 * tracked by padInPanel.
 */
package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import java.io.File
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.Color

/** Empty panel content: draws nothing for the given panel stack and focus. */
@Suppress("FunctionName", "NonComposableInvocationInComposable", "LambdaParameterInRestartableEffect")
internal val emptySettingsPanel: @Composable (PanelStack, MenuFocus) -> Unit = { _, _ ->
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsStoryFooter() {
    MenuFooter(tr("Story mode saves stay on this phone between launches. Sandbox keeps its own separate files."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsSavesFooter() {
    MenuFooter(tr("Tap a save to export or delete it. Sandbox keeps its own files, which aren't listed here."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsExportFooter() {
    MenuFooter(tr("Exports the game's own save files. Save them in Files or send them to another device, then add them there with Import a Story save."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.SettingsDeleteFooter() {
    MenuFooter(tr("Deleting removes only this save file. Game files, mods, settings and other saves stay."))
}

/**
 * Maps the two-way choice onto CameraTouchMode: true writes STICK and false writes SWIPE_MOUSE.
 * Any mode other than STICK shows as Swipe.
 */
private fun LazyListScope.cameraChoiceItem(
    focus: MenuFocus,
    settings: GameSettings,
    changed: () -> Unit,
) {
    item {
        MenuChoiceRow(
            focus, "camera",
            tr("Camera"),
            tr("How you look around and aim: a stick on the right side, or swiping on the screen. The speed settings below change with it."),
            listOf(Choice(true, tr("Right stick")), Choice(false, tr("Swipe"))),
            settings.cameraTouchMode == GameSettings.CameraTouchMode.STICK,
        ) { stick ->
            settings.cameraTouchMode =
                if (stick) GameSettings.CameraTouchMode.STICK else GameSettings.CameraTouchMode.SWIPE_MOUSE
            changed()
        }
    }
}

@Composable
private fun stickLookItem(
    focus: MenuFocus,
    settings: GameSettings,
) {
    // Runs from 0.3 up to GameSettings.lookSensitivityMaximum, shown with one decimal and ×, so
    // 1.24 shows as 1.2×.
    MenuSliderRow(
        focus, "stickLook",
        tr("Camera stick speed"),
        tr("Virtual right stick"),
        settings.lookSensitivity, 0.3, GameSettings.lookSensitivityMaximum,
        { "%.1f\u00d7".format(it) },
    ) { settings.lookSensitivity = it }
}

@Composable
private fun sizeItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
) {
    // Scale runs from 0.7 to 1.5. Each slider change tells the host at once, so the touch controls
    // resize live.
    MenuSliderRow(focus, "size", tr("Button size"), null, settings.controlScale, 0.7, 1.5) {
        settings.controlScale = it
        host.controlsChanged()
    }
}

@Composable
private fun opacityItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
) {
    // Opacity runs from 0.2 to 1.0 and, like size, tells the host on every change.
    MenuSliderRow(focus, "opacity", tr("Button opacity"), null, settings.controlOpacity, 0.2, 1.0) {
        settings.controlOpacity = it
        host.controlsChanged()
    }
}

@Composable
private fun editLayoutItem(
    focus: MenuFocus,
    host: SettingsHost,
) {
    // The value reads Customized once ControlsLayout reports changes. The layout editor belongs to
    // the host.
    MenuRow(
        focus, "editLayout",
        tr("Edit controls layout"),
        null,
        value = tr(if (ControlsLayout.isCustomized) "Customized" else "Move, resize or hide buttons"),
        tone = Tone.ACTION,
        onClick = { host.editLayout() },
    )
}

@Composable
private fun hudLayoutItem(
    focus: MenuFocus,
    host: SettingsHost,
) {
    // editHUD(null) opens the HUD editor with no piece picked, while the minimap and help rows
    // pass their own names.
    MenuRow(
        focus, "hudLayout",
        tr("HUD layout"),
        null,
        value = tr(
            if (ControlsLayoutStore.hudCustomized) "Customized"
            else "Move the character wheel, FPS counter, map and other HUD pieces"
        ),
        tone = Tone.ACTION,
        onClick = { host.editHUD(null) },
    )
}

@Composable
private fun minimapItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
    changed: () -> Unit,
) {
    MenuChoiceRow(
        focus, "minimap",
        tr("Minimap"),
        tr("Where the map sits. Changes apply the next time the game starts."),
        GameSettings.MinimapPlace.entries.map { Choice(it, it.title) },
        settings.minimapPlace,
    ) {
        // The custom place is set in the HUD editor rather than stored here.
        if (it == GameSettings.MinimapPlace.CUSTOM) {
            // The stored place stays as it was: CUSTOM is neither written here nor followed by
            // changed().
            host.editHUD("minimap")
        } else {
            settings.minimapPlace = it
            changed()
        }
    }
}

@Composable
private fun helpTextItem(
    focus: MenuFocus,
    settings: GameSettings,
    host: SettingsHost,
    changed: () -> Unit,
) {
    MenuChoiceRow(
        focus, "helpText",
        tr("Help messages"),
        tr("Where the game's \"Press \u2026 to \u2026\" box shows. Changes apply the next time the game starts."),
        GameSettings.HelpTextPlace.ordered.map { Choice(it, it.title) },
        settings.helpTextPlace,
    ) {
        // The custom place is set in the HUD editor rather than stored here.
        if (it == GameSettings.HelpTextPlace.CUSTOM) {
            host.editHUD("helpText")
        } else {
            settings.helpTextPlace = it
            changed()
        }
    }
}

// One row edits either the mouse or the swipe sensitivity, depending on the active input.
@Composable
private fun swipeAimItem(focus: MenuFocus, useMouse: Boolean, settings: GameSettings) {
    // Both the mouse and the swipe values share the swipe minimum and maximum, shown with one
    // decimal.
    MenuSliderRow(
        focus,
        key = "swipeAim",
        label = tr("Swipe aim sensitivity"),
        value = if (useMouse) settings.mouseAimSensitivity else settings.swipeAimSensitivity,
        min = GameSettings.swipeSensitivityMinimum,
        max = GameSettings.swipeSensitivityMaximum,
        display = { String.format("%.1f×", it) },
    ) { if (useMouse) settings.mouseAimSensitivity = it else settings.swipeAimSensitivity = it }
}

@Composable
private fun targetingItem(focus: MenuFocus, settings: GameSettings, host: SettingsHost, changed: () -> Unit) {
    // The choices are indexes into GameSettings.targetingTitles, so the stored mode is the title's
    // position.
    MenuChoiceRow(
        focus,
        focusId = "targeting",
        title = tr("Targeting"),
        choices = GameSettings.targetingTitles.mapIndexed { i, s -> Choice(i, s) },
        value = settings.targetingMode,
    ) { v ->
        settings.targetingMode = v
        // The host hears about targeting before the page rebuilds.
        host.targetingChanged()
        changed()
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
    item(key = key) {
        MenuToggleRow(focus, key, title, subtitle, checked) { onChange.invoke(it); host.controlsChanged() }
    }
}

@Composable
private fun DevicePage(host: SettingsHost, stack: PanelStack, focus: MenuFocus) {
    val tier = GameSettings.tier
    MenuList {
        menuHeader(tr("This device"))
        item {
            // Display only, dimmed. The memory limit comes from the device tier.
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
        item(key = "share") {
            // Only log files with content are shared. A missing file reports length 0 and drops
            // out too, and with none left the "No log yet" alert shows.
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
                        host.share(files, "text/plain")
                    }
                },
            )
        }
        item(key = "telegram") { host.TelegramItem(focus) }
    }
}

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
    // s is the GameSettings object itself, so the assignments below write the stored settings.
    val s = GameSettings
    var version by remember { mutableIntStateOf(0) }
    // Bumped after each change so the keyed list below is rebuilt with the new values.
    fun changed() { version++ }
    // While the engine runs, the preset, frame rate, memory cap and detail rows are hidden.
    // Resolution, fill, FPS and heat rows stay.
    val inGame = host.engineRunning
    val listState = rememberLazyListState()
    key(version) {
        MenuList(state = listState) {
            menuHeader(tr("Graphics"))

            if (!inGame) {
                // Preset rows cover only what the device tier allows. The recommended one is
                // labeled, and risky ones carry a warning.
                for (p in s.tier.allowed) item("preset$p") {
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
                // The pixel size for the current height, preset and screen shape, shown as
                // "Renders at W×H".
                val sizeNow = currentSize(s.renderHeight)
                val warning = memoryWarning(renderHeight)
                // The choices are Auto (0) followed by GraphicsConfiguration's heights. Any that
                // fail fitsMemory get a warning but stay selectable. A choice that does not fit is
                // applied first and then questioned: Use Auto sets 0 again, and Keep it leaves it.
                MenuChoiceRow(focus, "resolution",
                    title = tr("Resolution"),
                    description = tr("Renders at {arg0}×{arg1}", sizeNow.first, sizeNow.second) +
                        (if (inGame) "" else tr(" · changes right away")) +
                        (if (warning != null) "\n\u26a0\ufe0e $warning" else ""),
                    choices = (listOf(0) + GraphicsConfiguration.resolutionChoices).map { h ->
                        if (!fitsMemory(h))
                            Choice(h, resolutionTitle(h), tr("Likely too much for this device's memory"))
                        else Choice(h, resolutionTitle(h))
                    },
                    value = renderHeight,
                    valueLabel = resolutionTitle(renderHeight) + if (!fitsMemory(renderHeight)) " \u26a0\ufe0e" else "",
                    onSelect = { h ->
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
            item("fill") {
                MenuToggleRow(focus, "fill",
                    title = tr("Fill the screen"),
                    subtitle = tr("Render at the screen's shape instead of stretching 16:9"),
                    value = s.matchScreenShape,
                    onToggle = { s.matchScreenShape = it; host.resolutionChanged(); changed() })
            }
            // These items bump version directly instead of going through changed(), with the same
            // effect.
            if (!inGame) item("framerate") { framerateItem(focus, s) { version++ } }
            item("fps") { fpsItem(s, focus) { version++ } }
            // Steady when hot calls no changed(), so the list is not rebuilt for it.
            item("hot") { hotItem(focus, s) }
            if (!inGame) item("memorycap") { memoryCapItem(focus, s) { version++ } }
            // One row for each GraphicsDetail option, keyed by the option name.
            if (!inGame) for (d in GraphicsDetail.all) item("detail-${d.option}") {
                detailItem(d, s, focus) { version++ }
            }
        }
    }
}

@Composable
private fun framerateItem(focus: MenuFocus, settings: GameSettings, changed: () -> Unit) {
    MenuChoiceRow(
        focus, "framerate",
        tr("Frame rate"),
        null,
        GameSettings.frameRateChoices.map { Choice(it, GameSettings.frameRateTitle(it)) },
        settings.frameRateCap,
    ) { settings.frameRateCap = it; changed() }
}

@Composable
private fun fpsItem(settings: GameSettings, focus: MenuFocus, changed: () -> Unit) {
    MenuToggleRow(focus, "fps", tr("Show FPS"), null, settings.showFPS) { settings.showFPS = it; changed() }
}

@Composable
private fun hotItem(focus: MenuFocus, settings: GameSettings) {
    MenuToggleRow(
        focus, "hot",
        tr("Steady when hot"),
        tr("Keeps the frame rate steady when the phone gets hot"),
        settings.steadyWhenHot,
    ) { settings.steadyWhenHot = it }
}

@Composable
private fun memoryCapItem(focus: MenuFocus, settings: GameSettings, changed: () -> Unit) {
    // The device tier reads the cap once per process, so a new cap applies at the next start.
    MenuChoiceRow(
        focus, "memorycap",
        tr("Memory cap"),
        tr("Limits the memory the game may use. Applies the next time the app starts."),
        listOf(0, 2048, 3072, 4096, 6144).map { Choice(it, if (it == 0) tr("None") else tr("{arg0} MB", it)) },
        settings.memoryCapMB,
    ) { settings.memoryCapMB = it; changed() }
}

@Composable
private fun detailItem(detail: GraphicsDetail, settings: GameSettings, focus: MenuFocus, changed: () -> Unit) {
    // An option the user has not set shows the value of the current preset.
    MenuChoiceRow(
        focus, "detail-${detail.option}",
        detail.title,
        null,
        detail.values.map { Choice(it, detail.name(it)) },
        settings.graphicsOverrides[detail.option] ?: detail.presetValue(settings.graphicsPreset),
    ) { v ->
        settings.graphicsOverrides = settings.graphicsOverrides + (detail.option to v)
        // The override map is replaced by a new map with this option added. changed() then
        // rebuilds the row with it.
        changed()
    }
}

@Composable
private fun LanguagePage(host: SettingsHost, stack: PanelStack, focus: MenuFocus) {
    // A counter local to this page. Bumping it re-keys the list, so the chosen language and the
    // sandbox switches redraw.
    val state = remember { mutableIntStateOf(0) }
    // Remembered outside the key, so a rebuild keeps the scroll position.
    val listState = rememberLazyListState()
    // The rows are built by languagePageItems, which takes the LazyListScope as a parameter rather
    // than as a receiver.
    key(state.intValue) { MenuList(listState) { languagePageItems(host, focus, state, stack, this) } }
}

private fun languagePageItems(
    host: SettingsHost,
    focus: MenuFocus,
    state: MutableIntState,
    stack: PanelStack,
    menuList: LazyListScope,
) {
    menuList.menuHeader(tr("Language"))

    menuList.item("language") {
        // Selecting a language bumps this page's counter, so its rows redraw in the new language
        // at once.
        MenuChoiceRow(
            focus = focus, focusId = "language",
            title = tr("App language"), description = tr("Language for menus and settings"),
            choices = AppLanguage.allCases.map { Choice(it, it.name) },
            value = AppLanguage.current,
            onSelect = {
                AppLanguage.select(it)
                // Bump the page counter.
                state.intValue = state.intValue + 1
            },
        )
    }

    // Save import and management, hidden while the engine runs.
    if (!host.engineRunning) {
        menuList.menuHeader(tr("Saves"))
        menuList.item("import") {
            // The import outcome goes straight into an alert: the imported save's title and slot,
            // or the failure message.
            MenuRow(
                focus, "import", tr("Import a Story save…"),
                tr("A save file from a PC or a friend (named like SGTA50000). It goes into a free save slot; load it in the game: Pause › Game › Load Game."),
                tone = Tone.ACTION,
                onClick = {
                    host.pickFile { uri ->
                        host.alert(when (val r = StorySaves.importSave(uri)) {
                            is StorySaves.Outcome.Imported -> MenuAlert(
                                tr("Save imported"),
                                tr("\"{arg0}\" is in save slot {arg1}. Start Story mode, then load it: Pause › Game › Load Game.", r.title, r.slot),
                                listOf(tr("OK") to {}),
                            )
                            is StorySaves.Outcome.Failed -> MenuAlert(
                                tr("Couldn't import the save"), r.message, listOf(tr("OK") to {}),
                            )
                        })
                    }
                },
            )
        }
        menuList.item("manage") {
            MenuRow(
                focus, "manage", tr("Manage saves"),
                tr("See your Story saves, export them to Files or another device, or delete one."),
                tone = Tone.ACTION,
                chevron = true,
                onClick = {
                    stack.push(PanelPage(tr("Manage saves")) { SaveListPage(host, it) })
                },
            )
        }
        menuList.item { SettingsStoryFooter() }

        // "Keep this for next time" switches for the Sandbox options,
        // identified by their index in this list.
        listOf(
            tr("Sandbox: keep the character") to
                tr("The next Sandbox session starts as the character you played last (Michael, Franklin or Trevor)."),
            tr("Sandbox: keep the place") to
                tr("The next Sandbox session starts where you were last on the ground."),
            tr("Sandbox: keep God mode and Never wanted") to
                tr("The next Sandbox session starts with these two switches as you left them."),
        ).forEachIndexed { i, (title, detail) ->
            menuList.item("sandboxKeep$i") {
                // The index i is the switch's identity in sandboxKeeps and setSandboxKeeps, so
                // reordering these three entries changes which stored switch each row edits.
                MenuToggleRow(
                    focus, "sandboxKeep$i",
                    title, detail,
                    value = GameSettings.sandboxKeeps(i),
                    onToggle = {
                        GameSettings.setSandboxKeeps(i, it)
                        // Bump the page counter.
                        state.intValue = state.intValue + 1
                    },
                )
            }
        }

        menuList.item { Spacer(Modifier.height(2.dp)) }
    }
}

/** One save's page: its info, export and delete. */
@Composable
private fun SaveDetailPage(host: SettingsHost, stack: PanelStack, save: StorySaves.Save) {
    val focus = remember { MenuFocus {} }
    MenuList {
        item { SaveInfoRow(focus, save) }
        item("export") { SaveExportRow(focus, host, save) }
        item { SettingsExportFooter() }
        // On success the delete row pops this page, returning to the save list, which then reads
        // the saves again.
        item("delete") { SaveDeleteRow(focus, host, save, stack) }
        item { SettingsDeleteFooter() }
        item { Spacer(Modifier.height(2.dp)) }
    }
}

@Composable
fun SettingsScreen(host: SettingsHost, first: String? = null) {
    // Re-read on language changes so titles and summaries update right away.
    AppLanguage.revision.intValue
    // Decides which categories exist. The list is rebuilt on every composition, so starting or
    // stopping the engine changes it.
    val ingame = host.engineRunning

    val cats = buildList {
            add(Category(tr("Graphics"),
                { tr("{arg0}, resolution, frame rate, memory", GameSettings.graphicsPreset.title) },
                { _, f -> GraphicsPage(host, f) }, { graphicsNote(host) }))
            add(Category(tr("Controls"),
                { tr("Camera, buttons, layout, gyro, controller and keyboard") },
                { _, f -> ControlsPage(host, f) }, { tr("Touch controls apply right away, also during play.") }))
            // Cheats only show up while the game is running.
            if (ingame) add(Category(tr("Cheats"),
                { tr("Vehicles, repairs, weather, time, money and more") },
                { s, f -> CheatsPage(host, s, f) },
                { tr("Switches and actions take effect when you're back in the game. Turn God mode and Never wanted off for missions that need damage or a police chase. The game's own cheats close this screen and press the buttons for you, which takes a few seconds. Works in Story mode and Sandbox.") }))
            // The title drops "and saves" in game because languagePageItems hides the saves rows
            // while the engine runs.
            add(Category(tr(if (ingame) "Language" else "Language and saves"),
                { if (ingame) AppLanguage.current.name else
                    "${GameSettings.gameMode.title} · ${AppLanguage.current.name}" },
                { s, f -> LanguagePage(host, s, f) },
                { tr("Menus change right away. The game itself switches language the next time it starts.") }))
            // Game files only show up while the game isn't running.
            if (!ingame) {
                add(Category(tr("Game files"),
                    { tr("Where the game is, checking and downloading its files") },
                    { s, _ -> GameFilesPage(host, s) }, files = true))
            }
            add(Category(tr("Mods & patches"), { modsSummaryShort() },
                { s, _ -> ModsAndPatchesPage(host, s) }))
            add(Category(tr("Self Radio"),
                { val n = SelfRadioStore.songCount()
                  if (n == 0) tr("Your own music as a radio station") else tr("{arg0} songs", n) },
                { s, _ -> SelfRadioPage(host, s) }))
            add(Category(tr("This device"),
                { tr("Memory, logs and the Telegram group") },
                { s, f -> DevicePage(host, s, f) },
                { tr("GTA V Port") + " " + Theme.appVersion + ". " +
                  tr("Quote this version when you report a problem.") }))
            add(Category(tr("Credits"),
                { tr("Who made the port, its supporters and the fan-project note") },
                { _, f -> CreditsPage(host, f) }))
    }
    // The index in cats of the category that is highlighted and open.
    var selT by remember { mutableIntStateOf(0) }
    // Hint for the static settings note; sub-pages carry their own.
    var noteHint by remember { mutableStateOf("") }
    // The side panel is a stack of full pages.
    var panel by remember { mutableStateOf<PanelStack?>(null) }

    // Opens a category as the root page of a fresh panel stack.
    fun open(i: Int) {
        // Each open builds a new PanelStack rooted at the category page, so pages pushed under the
        // previous category are dropped. The root page remembers its own MenuFocus.
        val c = cats[i]
        selT = i
        noteHint = c.note()
        panel = PanelStack(PanelPage(c.title) { s -> c.page(s, remember { MenuFocus {} }) })
    }

    if (panel == null)
        // Opens the first category whose title equals first, compared with the translated titles.
        // A null or unmatched title gives -1, raised to 0, so the first category opens.
        open(cats.indexOfFirst { it.title == first }.coerceAtLeast(0))
    // Set by open() just above whenever it was null.
    val stack = panel!!

    // One focus handle per category entry.
    val catFocus = remember(cats.size) { List(cats.size) { FocusRequester() } }
    // The first direction focuses the open page's first row.
    val pageFocus = remember { FocusRequester() }
    // Whether the pad's focus is in the panel rather than on the categories.
    var padInPanel by remember { mutableStateOf(false) }
    // Puts the pad in the open page: its row takes the focus, or the page scrolls to one that does.
    fun enterPage() { padInPanel = true; pageFocus.requestFocus() }

    // Back pops one page; with nothing left to pop the host closes settings.
    val onBack = { if (!stack.pop()) host.close() }

    DisposableEffect(cats.size) {
        // The gamepad's category callback ignores indexes outside the list and the category
        // already open.
        MenuGamepad.category = { index -> if (index in cats.indices && index != selT) open(index) }
        // focusStart marks the pad as focused and moves it into the open page.
        MenuGamepad.focusStart = { MenuGamepad.focused = true; enterPage() }
        // Returned as the effect's disposal result.
        SettingsGamepadReset()
    }
    // System back goes through the same onBack as the on-screen prompt.
    BackHandler { onBack() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      MenuBackdrop(ingame)
      Box(
        modifier = Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.TopCenter) {
      Column(
        modifier = Modifier.widthIn(max = 1100.dp).fillMaxWidth()
            .padding(top = 12.dp, bottom = 6.dp)) {
        // Page header: a thin blue bar over the title bar.
        Box(Modifier.fillMaxWidth().height(4.dp).background(MenuStyle.headerBlue))
        Box(Modifier.fillMaxWidth().height(30.dp)
            .background(Color(0.93f, 0.93f, 0.93f)),
            contentAlignment = Alignment.Center) {
            Label(text = MenuStyle.caps(tr("Settings")),
                style = MenuStyle.heading(19f, MenuStyle.selectedText))
        }
        Spacer(Modifier.height(4.dp))

        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
             // The category column takes 30% of the row's width.
             BoxWithConstraints(Modifier.fillMaxWidth(0.3f)) {
                val n = maxOf(cats.size, 1)
                // Clamp row heights so a few entries don't stretch into oversized
                // bars, while many entries (with subtitles) still all fit.
                val listH = maxHeight - 2.dp * (n - 1)
                // Example: 400dp of height and 8 categories leave 386dp, 48.25dp each, clamped to
                // 34dp. Twenty categories give 18.1dp each, raised to 26dp.
                val rowH = (listH.value / n).coerceIn(26f, 34f).dp
                // Right from a category enters the open page, also one with no row on screen yet.
                LazyColumn(Modifier.fillMaxWidth().onKeyEvent { (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight).also { right -> if (right) enterPage() } },
                           verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // getOrElse covers an index beyond catFocus's size with a requester remembered
                    // for that row alone.
                    itemsIndexed(cats) { i, c ->
                        val fr = catFocus.getOrElse(i) { remember { FocusRequester() } }
                        // While the pad is in the panel no category takes the focus, so a page row
                        // that drops it, as its page rebuilds or pops, opens none.
                        MenuItemRow(c.title, c.summary, i == selT,
                            modifier = Modifier.height(rowH).focusProperties { canFocus = !padInPanel },
                            onTap = { open(i) }, focusReq = fr)
                    }
                }
             }

            // The page column to the right of this gap sets padInPanel when focus enters it. A
            // left key press there moves focus back to the selected category and consumes the key.
            Spacer(Modifier.width(4.dp))

            // Left from a page's row goes to the open category.
            Column(Modifier.weight(1f).onFocusChanged { if (it.hasFocus) padInPanel = true }
                .onKeyEvent { (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft).also { left -> if (left) { padInPanel = false; catFocus[selT].requestFocus() } } }) {
                // With nothing opened deeper this is the selected category's page.
                key(stack) {
                    // Gives each new stack from open() a fresh PanelHost, dropping the previous
                    // category's page state.
                    PanelHost(stack, Modifier.weight(1f).fillMaxWidth(), pageFocus, padInPanel)
                }
                Spacer(Modifier.height(4.dp))
                // A sub-page's own explanation replaces the settings-wide
                // boilerplate while it is on screen, then goes back by itself.
                NoteBar(stack.top.note ?: noteHint)
            }
        }

        Spacer(Modifier.height(6.dp))
        // While the pad is in the panel the prompt takes no focus either: the pad's B goes back.
        Row(Modifier.fillMaxWidth().focusProperties { canFocus = !padInPanel }) {
            Spacer(Modifier.weight(1f))
            // The back prompt runs the same onBack as system back.
            BackPrompt(onBack)
        }
      }      }
    }
}

@Composable
private fun ControlsPage(host: SettingsHost, focus: MenuFocus) {
    val settings = GameSettings
    // Bumped on every change, so the keyed list below is rebuilt with the new values.
    var change by remember { mutableIntStateOf(0) }
    // Used by rows that change which other rows exist, such as scheme, camera, gyro and tilt, and
    // by those whose choice must redraw.
    fun changed() {
        change++
        host.controlsChanged()
    }
    val listState = rememberLazyListState()
    key(change) {
        MenuList(state = listState) {
            // Local toggle helper. Each flip tells the host but does not bump change, so the list
            // is not rebuilt for toggles.
            fun toggle(key: String, title: String, description: String, value: Boolean, onChange: (Boolean) -> Unit) {
                item(key) {
                    MenuToggleRow(focus, key, title, description, value) {
                        onChange(it)
                        host.controlsChanged()
                    }
                }
            }
            menuHeader(tr("Touch controls"))
            item("scheme") {
                MenuChoiceRow(focus, "scheme",
                    title = tr("Touch scheme"),
                    description = tr("Situational changes the buttons with what you're doing. Controller buttons shows every Xbox controller button, all the time."),
                    choices = GameSettings.TouchScheme.entries.map { Choice(it, it.title) },
                    value = settings.touchScheme,
                    onSelect = {
                        settings.touchScheme = it
                        changed()
                    },
                )
            }
            item("camera") {
                MenuChoiceRow(focus, "camera",
                    title = tr("Camera"),
                    description = tr("The finger off the touch-stick aims, orbits the camera, or looks around like a mouse, all in the real engine's feel. The free-look item below works whatever this is set to."),
                    choices = GameSettings.CameraTouchMode.entries.map { Choice(it, it.title) },
                    value = settings.cameraTouchMode,
                    onSelect = {
                        settings.cameraTouchMode = it
                        changed()
                    },
                )
            }
            // Stick mode shows the stick speeds. Both swipe modes show swipe rows, which edit the
            // mouse values when the mode is SWIPE_MOUSE.
            if (settings.cameraTouchMode == GameSettings.CameraTouchMode.STICK) {
                item("stickLook") { stickLookItem(focus, settings) }
                item("stickAim") { stickAimItem(focus, settings) }
            } else {
                val mouse = settings.cameraTouchMode == GameSettings.CameraTouchMode.SWIPE_MOUSE
                item("swipeLook") { swipeLookItem(focus, mouse, settings) }
                item("swipeAim") { swipeAimItem(focus, mouse, settings) }
            }
            item("targeting") { targetingItem(focus, settings, host, ::changed) }
            toggle("fireAlsoAims",
                tr("Fire also aims"),
                tr("Fire locks on first, like the classic mobile GTA games"),
                settings.fireAlsoAims,
                { settings.fireAlsoAims = it },
            )
            // The on-foot sprint toggle: with it, the stick alone never sprints, and a
            // tap while moving does, until the stick is let go.
            toggle("sprint",
                tr("Sprint button"),
                tr("Tap it while moving to sprint until you let go of the stick; hold it to open a parachute. The stick alone never sprints while this is on."),
                settings.sprintButton,
                { settings.sprintButton = it },
            )
            toggle(
                "steering", tr("Steering buttons"),
                tr("Left and right buttons instead of the steering stick in cars, bikes and boats"),
                settings.steeringButtons, { settings.steeringButtons = it },
            )
            // Aim and duck in a vehicle hold like everything else; tapping them instead
            // makes them stick.
            toggle("vehicleToggles",
                tr("Tap to aim and duck in vehicles"),
                tr("In vehicles, a tap on Aim or Duck keeps aiming or ducking until the next tap, instead of holding the button"),
                settings.vehicleAimDuckToggle,
                { settings.vehicleAimDuckToggle = it },
            )
            toggle(
                "promptGlow", tr("Light up prompted buttons"),
                tr("When the game's help names a button, that button glows until the message goes"),
                settings.highlightPromptedButtons, { settings.highlightPromptedButtons = it },
            )
            toggle(
                "airplane", tr("Airplane right stick"),
                tr("Drag up or down to set throttle, left or right for rudder. Helicopters keep their buttons."),
                settings.airplaneRightStick, { settings.airplaneRightStick = it },
            )
            item("size") { sizeItem(focus, settings, host) }
            item("opacity") { opacityItem(focus, settings, host) }
            item("editLayout") { editLayoutItem(focus, host) }
            item("hudLayout") { hudLayoutItem(focus, host) }
            item("minimap") { minimapItem(focus, settings, host, ::changed) }
            item("helpText") { helpTextItem(focus, settings, host, ::changed) }
            toggle("safeZone", tr("Subtitles above the home bar"),
                tr("Raises the subtitle line a little, so the home bar doesn't cover it. Applies the next time the game starts."),
                settings.subtitlesAboveHomeBar,
                { settings.subtitlesAboveHomeBar = it },
            )
            toggle("vibration", tr("Vibration"),
                tr("The phone vibrates where the game rumbles: crashes, gunfire, rough roads. With the touch controls; a controller rumbles itself"),
                settings.phoneVibration,
                { settings.phoneVibration = it },
            )
            toggle(
                "hideTouch", tr("Hide when a controller is connected"),
                tr("Touch controls come back as soon as the controller disconnects"),
                settings.hideTouchWithController, { settings.hideTouchWithController = it },
            )
            item("prompts") { promptsItem(focus, settings, ::changed) }
            toggle("rumble", tr("Rumble"), tr("The game's vibration on the controller's own motors"),
                settings.controllerRumble, { settings.controllerRumble = it })
            toggle("lightBar", tr("Light bar"),
                tr("DualSense and DualShock 4: the character's colour, red and blue while wanted"),
                settings.controllerLight, { settings.controllerLight = it })
            toggle("keyboardMouse", tr("Keyboard and mouse"),
                tr("Play with the PC controls (WASD, mouse look). With both connected, touch controls hide"),
                settings.keyboardMouse, { settings.keyboardMouse = it },
            )
            menuHeader(tr("Gyro"))
            val gyroChoices = listOf(tr("Off"), tr("While aiming"), tr("Always on foot"))
            val gyroHint = tr("Move the phone to fine-tune your aim; turning your body turns the camera. Tilt steering turns the phone like a steering wheel: Assist adds fine control on top of the touch steering, Tilt to steer replaces it. The straight-ahead angle is however you hold the phone when you get in.")
            item("gyro") { gyroItem(focus, gyroHint, gyroChoices, settings, ::changed) }
            // Sensitivity and inversion appear only when gyro is not Off (0).
            if (settings.gyroAim != 0) {
                item("gyroSensitivity") { gyroSensitivityItem(focus, gyroHint, settings) }
                toggle("gyroInvert", tr("Invert vertical"), gyroHint,
                    settings.gyroInvertY, { settings.gyroInvertY = it },
                )
            }
            val steerChoices = listOf(tr("Off"), tr("Assist"), tr("Tilt to steer"))
            item("tilt") { tiltItem(focus, gyroHint, steerChoices, settings, ::changed) }
            // Full lock appears only while tilt steering is on.
            if (settings.tiltSteer != 0) item("fullLock") { fullLockItem(focus, settings, gyroHint) }
        }
    }
}

// Item rows of the controls page: button prompts, gyro aim, gyro sensitivity,
// aim stick speed, tilt steering, tilt full lock and swipe look.
@Composable
private fun LazyItemScope.promptsItem(
    focus: MenuFocus,
    settings: GameSettings,
    changed: () -> Unit,
) = MenuChoiceRow(
    focus, "prompts",
    tr("Button prompts"),
    tr("The controller buttons the game shows. Automatic uses PlayStation symbols when a PlayStation controller is connected as the game starts. Applies at the next start."),
    GameSettings.ButtonPrompts.entries.map { Choice(it, it.title) }, settings.buttonPrompts,
) { settings.buttonPrompts = it; changed() }

/**
 * Choice values are the option indexes, 0 Off, 1 While aiming and 2 Always on foot, stored as
 * gyroAim.
 */
@Composable
private fun LazyItemScope.gyroItem(
    focus: MenuFocus, description: String, options: List<String>,
    settings: GameSettings, changed: () -> Unit,
) = MenuChoiceRow(
    focus, "gyro", tr("Gyro"), description,
    options.mapIndexed { i, t -> Choice(i, t) }, settings.gyroAim,
) { settings.gyroAim = it; changed() }

@Composable
private fun LazyItemScope.gyroSensitivityItem(
    focus: MenuFocus, description: String,
    settings: GameSettings,
) {
    MenuSliderRow(
        focus, "gyroSensitivity",
        tr("Gyro sensitivity"), description,
        settings.gyroSensitivity, 0.2, 3.0, { "%.1f×".format(it) },
    ) { settings.gyroSensitivity = it }
}

@Composable
private fun LazyItemScope.stickAimItem(focus: MenuFocus, settings: GameSettings) {
    MenuSliderRow(
        focus, "stickAim",
        tr("Aim stick speed"), tr("Virtual right stick"),
        settings.aimSensitivity, 0.3, GameSettings.aimSensitivityMaximum, { "%.1f×".format(it) },
    ) { settings.aimSensitivity = it }
}

@Composable
private fun LazyItemScope.tiltItem(
    focus: MenuFocus, description: String, options: List<String>,
    settings: GameSettings, changed: () -> Unit,
) = MenuChoiceRow(
    focus, "tilt", tr("Tilt steering"), description,
    options.mapIndexed { i, t -> Choice(i, t) }, settings.tiltSteer,
) { settings.tiltSteer = it; changed() }

@Composable
private fun LazyItemScope.fullLockItem(
    focus: MenuFocus, settings: GameSettings, description: String,
) {
    // Stored rounded to whole degrees within 10° to 45°, so 22.6 becomes 23.0. The title shows the
    // stored value truncated.
    MenuSliderRow(
        focus, "fullLock",
        tr("Full lock at {arg0}°", settings.tiltFullLock.toInt()), description,
        settings.tiltFullLock, 10.0, 45.0, { "${it.toInt()}°" },
    ) { settings.tiltFullLock = kotlin.math.round(it) }
}

@Composable
private fun LazyItemScope.swipeLookItem(focus: MenuFocus, mouseLook: Boolean, settings: GameSettings) {
    // Edits the mouse or the swipe look sensitivity depending on the mode, within the shared swipe
    // range.
    MenuSliderRow(
        focus, "swipeLook", tr("Swipe look sensitivity"), null,
        if (mouseLook) settings.mouseLookSensitivity else settings.swipeLookSensitivity,
        GameSettings.swipeSensitivityMinimum, GameSettings.swipeSensitivityMaximum, { "%.1f×".format(it) },
    ) { v ->
        if (mouseLook) settings.mouseLookSensitivity = v else settings.swipeLookSensitivity = v
    }
}

/** Name and details of one save, at the top of its detail page. */
@Composable
private fun SaveInfoRow(focus: MenuFocus, save: StorySaves.Save) {
    MenuRow(
        focus,
        "info",
        save.name,
        null,
        save.details,
        Tone.NORMAL,
    )
}

/** Sends a copy of one save out through the share sheet. */
@Composable
private fun SaveExportRow(focus: MenuFocus, host: SettingsHost, save: StorySaves.Save) {
    MenuRow(
        focus,
        "export",
        tr("Export this save\u2026"),
        null,
        tr("To Files, AirDrop or another app"),
        Tone.ACTION,
        onClick = { host.share(StorySaves.exportCopies(listOf(save))) },
    )
}

/** Deletes one save behind a confirmation, then leaves its detail page. */
@Composable
private fun SaveDeleteRow(focus: MenuFocus, host: SettingsHost, save: StorySaves.Save, stack: PanelStack) {
    MenuRow(
        focus,
        "delete",
        tr("Delete this save"),
        null,
        tr("Asks before it deletes anything"),
        Tone.PROBLEM,
        onClick = {
            host.alert(
                MenuAlert(
                    tr("Delete \"{arg0}\"?", save.name),
                    tr("{arg0} is deleted from this device and can't be brought back. Export it first to keep a copy.", save.slotName),
                    listOf(
                        tr("Cancel") to {},
                        tr("Delete") to {
                            // On success the detail page pops. On failure an alert shows the
                            // file's path and the page stays.
                            if (StorySaves.delete(save)) {
                                stack.pop()
                            } else {
                                host.alert(
                                    MenuAlert(
                                        tr("Couldn't delete the save"),
                                        save.file.path,
                                        listOf(tr("OK") to {}),
                                    ),
                                )
                            }
                        },
                    ),
                ),
            )
        },
    )
}

/** Every Story save as a row that opens its detail page, plus export of them all. */
@Composable
private fun SaveListPage(host: SettingsHost, stack: PanelStack) {
    val focus = remember { MenuFocus {} }
    // Re-read the saves whenever a page is pushed or popped, so a deleted save drops out.
    val size = stack.pages.size
    val saves = remember(size) { StorySaves.all() }
    MenuList {
        menuHeader(tr("Story saves"))
        // An empty list shows a single placeholder row. Export all is offered only when there is
        // at least one save.
        if (saves.isEmpty()) {
            item {
                MenuRow(
                    focus,
                    "none",
                    tr("No Story saves yet"),
                    null,
                    tr("Saves made in Story mode show up here."),
                    Tone.DIM,
                )
            }
        }
        for (save in saves) {
            // Rows are keyed by file name, which is also their focus id.
            item(key = save.file.name) {
                MenuRow(
                    focus,
                    save.file.name,
                    save.name,
                    null,
                    save.details,
                    chevron = true,
                    onClick = {
                        stack.push(PanelPage(save.name) { pageStack ->
                            SaveDetailPage(host, pageStack, save)
                        })
                    },
                )
            }
        }
        item { MenuDivider() }
        if (saves.isNotEmpty()) {
            item(key = "exportAll") {
                MenuRow(
                    focus,
                    "exportAll",
                    tr("Export all saves\u2026"),
                    null,
                    if (saves.size == 1) tr("1 save") else tr("{arg0} saves", saves.size),
                    Tone.ACTION,
                    onClick = { host.share(StorySaves.exportCopies(saves)) },
                )
            }
            item { MenuDivider() }
        }
        item { SettingsSavesFooter() }
    }
}

/**
 * Passes the screen's width and native height, and the shape setting, to
 * GraphicsConfiguration.size. A renderHeight of 0 means Auto.
 */
private fun currentSize(renderHeight: Int, preset: GraphicsPreset = GameSettings.graphicsPreset): Pair<Int, Int> =
    GraphicsConfiguration.size(
        preset,
        renderHeight,
        Screen.width,
        Screen.nativeHeight,
        GameSettings.matchScreenShape,
    )

/**
 * Judges the pixel size for this height against the device tier, using the current preset's
 * texture quality.
 */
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
    // Low-memory tiers get the extra note for every preset except LITE.
    if (settings.tier.lowMemory && settings.graphicsPreset != GraphicsPreset.LITE) {
        text += tr(" On this iPhone every preset keeps Ultra Performance's resolution, textures and draw distance, so the world keeps loading.")
    }
    val warning = memoryWarning(settings.renderHeight)
    // A warning about the current resolution goes in front of the rest of the note.
    return if (warning != null) "\u26a0\ufe0e $warning $text" else text
}

// Null when the resolution fits in memory; otherwise a warning, naming a lower fitting
// resolution when Auto fits as well.
private fun memoryWarning(renderHeight: Int): String? {
    if (fitsMemory(renderHeight)) return null
    // Auto (0) has no upper bound, so any fitting choice counts as lower.
    val limit = if (renderHeight > 0) renderHeight else Int.MAX_VALUE
    val lower = GraphicsConfiguration.resolutionChoices
        .filter { it < limit && fitsMemory(it) }
        .maxOrNull()
    // Example: if a chosen 1440 does not fit but a smaller listed height and Auto both do, the
    // largest such height is named next to Auto. Otherwise the generic advice shows, as it always
    // does for Auto.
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
    if (enabledCount == 0) {
        return tr("Cars, skins and script mods, put in with a tap and switched on or off one by one.")
    }
    return tr("{arg0} mods on", enabledCount)
}

private fun resolutionTitle(height: Int): String {
    // Auto shows the height it works out to, and Native the screen's own height. A 1080 choice on
    // a 1080-high screen prints Native (1080p).
    if (height == 0) return tr("Auto ({arg0}p)", currentSize(0).second)
    if (height == Screen.nativeHeight) return tr("Native ({arg0}p)", height)
    return "${height}p"
}
