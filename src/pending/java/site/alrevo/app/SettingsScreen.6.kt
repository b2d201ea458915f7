package site.alrevo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(host: SettingsHost) {
    // Re-read on language changes so titles and summaries update right away.
    AppLanguage.revision.intValue
    val ingame = host.engineRunning

    class Category(
        val title: String,
        val subtitle: () -> String,
        val page: @Composable (PanelStack, MenuFocus) -> Unit,
        val note: (() -> String)? = null,
        val hasSub: Boolean = false,
    )

    // The list is rebuilt on every recomposition, so entries follow ingame and the current
    // language.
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
            add(Category(tr(if (ingame) "Language" else "Language and saves"),
                { if (ingame) AppLanguage.current.name else
                    "${GameSettings.gameMode.title} · ${AppLanguage.current.name}" },
                { s, f -> LanguagePage(host, s, f) },
                { tr("Menus change right away. The game itself switches language the next time it starts.") }))
            // Game files only show up while the game isn't running.
            if (!ingame) {
                add(Category(tr("Game files"),
                    { tr("Where the game is, checking and downloading its files") },
                    { _, _ -> FilesPage() }, hasSub = true))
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
    var selT by remember { mutableIntStateOf(0) }
    // Hint for the static settings note; sub-pages carry their own.
    var noteHint by remember { mutableStateOf("") }
    // The side panel is a stack of full pages.
    var panel by remember { mutableStateOf<PanelStack?>(null) }

    // Opens a category as the root page of a fresh panel stack.
    fun open(i: Int) {
        // Indices are positions in cats, not fixed categories. Cheats and Game files come and go
        // with ingame and shift the entries after them.
        val c = cats[i]
        selT = i
        // The note is computed once here, so it keeps its text until the category is opened again.
        noteHint = c.note?.invoke() ?: ""
        // Opening always starts a new stack with this category's page as its only entry.
        panel = PanelStack(c.title, c.page)
    }

    // The first composition opens the first category, and open sets panel, so the assertion below
    // holds from then on. Later recompositions keep the existing stack.
    if (panel == null)
        open(0)
    val stack = panel!!

    // One focus handle per category entry.
    val catFocus = remember(cats.size) { List(cats.size) { FocusRequester() } }

    // Back pops one page; with nothing left to pop the host closes settings.
    val onBack = { if (!stack.pop()) host.close() }

    // These callbacks are re-registered only when the entry count changes, for example when Cheats
    // or Game files appear or disappear.
    DisposableEffect(cats.size) {
        // Out-of-range indices are ignored. Re-picking the current category is also ignored,
        // because open would replace its stack and drop any deeper pages.
        MenuGamepad.setCategory { index -> if (index in cats.indices && index != selT) open(index) }
        MenuGamepad.setFocusStart { catFocus.getOrNull(selT)?.requestFocus() }
        onDispose { }
    }
    // System back and the on-screen prompt share onBack, so both pop pages first and only then
    // close settings.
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
             // The category list takes 30% of the row width. The pages use the rest.
             BoxWithConstraints(Modifier.fillMaxWidth(0.3f)) {
                val n = maxOf(cats.size, 1)
                // Clamp row heights so a few entries don't stretch into oversized
                // bars, while many entries (with subtitles) still all fit.
                val listH = maxHeight - 2.dp * (n - 1)
                // The floor of 1 in n keeps an empty list from dividing by zero. For example, with
                // a 400dp height and 8 entries, (400 - 14) / 8 = 48.25, which clamps to 34dp. With
                // 20 entries, (400 - 38) / 20 = 18.1, which is raised to 26dp, so the list scrolls
                // instead.
                val rowH = (listH.value / n).coerceIn(26f, 34f).dp
                LazyColumn(Modifier.fillMaxWidth(),
                           verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    itemsIndexed(cats) { i, c ->
                        val fr = catFocus.getOrElse(i) { remember { FocusRequester() } }
                        MenuItemRow(c.title, c.subtitle, i == selT,
                            modifier = Modifier.height(rowH),
                            onTap = { open(i) }, focusReq = fr)
                    }
                }
             }

            Spacer(Modifier.width(4.dp))

            Column(Modifier.weight(1f)) {
                // With nothing opened deeper this is the selected category's page.
                key(stack) {
                    PanelHost(stack, Modifier.weight(1f).fillMaxWidth())
                }
                Spacer(Modifier.height(4.dp))
                // A sub-page's own explanation replaces the settings-wide
                // boilerplate while it is on screen, then goes back by itself.
                NoteBar(stack.top.note ?: noteHint)
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            BackPrompt(onBack)
        }
      }      }
    }
}
