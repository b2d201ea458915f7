/*
 * Builds the app's home menu in Compose: a top bar of section tabs and link buttons, a large hero
 * panel, a sideways-scrolling row of mode cards and a footer with preload and controller status.
 * Every part reads one shared HomeState, which holds the selected card, the online flag, the mode
 * lock and the callbacks the buttons fire. The hero follows state.card, so tapping a card in the
 * row also changes the art, text and buttons above it. Performance tiles apply a PerformanceTarget
 * and then bump state.revision, which HomeScreen reads so the whole screen recomposes.
 */
package site.alrevo.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The home screen: top bar, hero with the selected card, the mode tiles and
 *  the status line. */
@Composable
fun HomeScreen(home: HomeState) {
    AppLanguage.revision.intValue // recompose everything on language change
    home.revision // and on every state revision
    BoxWithConstraints(Modifier.fillMaxSize().background(MenuStyle.black).windowInsetsPadding(WindowInsets.safeDrawing)) {
        val top = 10.dp
        val margin = 20.dp
        val gap = 10.dp
        // Five cards and four gaps share the width inside the margins. At 800.dp this gives (800 -
        // 40 - 40) / 5 = 144.dp.
        val cardWidth = (maxWidth - margin * 2 - gap * 4) / 5
        // The height follows a 16:9 card and is then clamped. 144.dp gives 81.dp, but a 400.dp
        // width gives 36.dp, which is raised to 62.dp.
        val cardHeight = (cardWidth * 0.5625f).coerceIn(62.dp, 130.dp)

        Column(Modifier.fillMaxSize()) {
            TopBar(home)

            // weight(1f) gives the hero all the height the bars and the card row leave, so it
            // grows when the card row is hidden.
            Hero(
                home,
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = top)
            )

            // The online page has no cards to pick from, so the row is left out and the hero fills
            // that space.
            if (!home.onlineShown) {
                CardRow(home, cardHeight, Modifier.padding(top = 12.dp))
            }

            BottomBar(home)
        }
    }
}

/**
 * File-wide margin used by TopBar, BottomBar and CardRow. HomeScreen and Hero declare their own
 * local margin with the same 20.dp.
 */
private val margin = 20.dp

/** Section tabs on the left, link buttons on the right. */
@Composable
private fun TopBar(state: HomeState) {
    // The end padding is 8.dp under the margin, so the compact link buttons sit closer to the
    // right edge than the tabs sit to the left.
    Row(
        Modifier.fillMaxWidth().padding(start = margin, top = 10.dp, end = margin - 8.dp).height(30.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Play and Online are the only tabs with a selected state, and they mirror
            // state.onlineShown. Settings is never shown as selected.
            MenuTab(tr("Play"), selected = !state.onlineShown, compact = false, enabled = state.modesEnabled,
                onClick = { state.onlineShown = false })
            MenuTab(tr("Online"), selected = state.onlineShown, compact = false, enabled = state.modesEnabled,
                onClick = { state.onlineShown = true })
            MenuTab(tr("Settings"), selected = false, compact = false, enabled = state.modesEnabled,
                onClick = state.onSettings)
        }
        // The weighted spacer pushes the link buttons to the right. widthIn keeps at least 12.dp
        // between the two groups when space is tight.
        Spacer(Modifier.weight(1f).widthIn(min = 12.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            MenuTab(tr("Support"), selected = false, compact = true, enabled = state.modesEnabled,
                onClick = { state.onLink("https://studio.example/support") })
            MenuTab(tr("Telegram"), selected = false, compact = true, enabled = state.modesEnabled,
                onClick = { state.onLink("https://t.me/examplechannel") })
            MenuTab(tr("Discord"), selected = false, compact = true, enabled = state.modesEnabled,
                onClick = { state.onLink("https://discord.gg/exampleinvite") })
            MenuTab(tr("Controls"), selected = false, compact = true, enabled = state.modesEnabled,
                onClick = state.onControls)
        }
    }
}

/** The big panel above the card row. It follows the selected card: image, title,
 *  description and the choices that card offers. */
@Composable
private fun Hero(state: HomeState, modifier: Modifier) {
    val online = state.onlineShown
    val card = state.card
    // Story and sandbox share the same hero layout: a mode description, a Play button and the
    // files line.
    val story = card == HomeState.Card.STORY || card == HomeState.Card.SANDBOX
    // The performance layout is used only off the online page. It swaps the description for the
    // target tiles.
    val performance = !online && card == HomeState.Card.PERFORMANCE

    val image = if (online) "home-online" else card.image
    val title = if (online) tr("Online") else card.title
    // The branches are checked in order, so the online text wins over any card. Any card not named
    // here gets the radio summary.
    val description = when {
        online -> tr("Play Los Santos together with your friends. Multiplayer is in the works for a later version.")
        // A mode hint from state replaces the mode's own detail text. The card's ordinal indexes
        // GameMode.entries, so both enums must list these modes in the same order.
        story -> state.modeHint ?: GameMode.entries[card.ordinal].detail
        card == HomeState.Card.PERFORMANCE -> tr("Pick what matters to you. The game sets resolution, detail and frame rate for this iPhone.")
        card == HomeState.Card.MODS -> modsSummary()
        else -> radioSummary()
    }

    BoxWithConstraints(modifier.clipToBounds()) {
        val margin = 20.dp
        // The text column: a share of the width, at least 300.dp, but never
        // wider than 620.dp or the space between the margins.
        val reserve = 620.dp
        // With maxWidth 1000.dp, full is min(960, 620) = 620 and the share is 460.dp. On the
        // performance card, 800.dp gives 640, capped at 620. At 280.dp, the 300.dp floor is cut
        // back to full = 240.dp.
        val textWidth = (maxWidth - margin * 2).coerceAtMost(reserve).coerceAtLeast(0.dp).let { full ->
            val share = if (performance) 0.8f else 0.46f
            (maxWidth * share).coerceAtLeast(300.dp).coerceAtMost(full)
        }

        // The art under the text. A fade makes it change softly.
        Crossfade(
            targetState = image,
            animationSpec = tween(250),
            label = "hero"
        ) { current ->
            Picture(current, Modifier.fillMaxSize(), alpha = if (online) 0.75f else 1f)
        }
        // Two dark washes keep the text readable, and a plain dim covers the
        // whole art on the online page.
        Box(
            Modifier.fillMaxSize().shade(
                horizontal = true,
                0f to Color.Black.copy(alpha = 0.88f),
                0.38f to Color.Black.copy(alpha = 0.55f),
                0.7f to Color.Transparent
            )
        )
        Box(
            Modifier.fillMaxSize().shade(
                horizontal = false,
                0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.75f)
            )
        )
        // The dim is drawn after the two washes, so it sits on top of them.
        if (online) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)))

        // Bottom left: the text, the choices and the buttons for the card.
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = margin, end = margin, top = 10.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(Modifier.width(textWidth)) {
                if (online) {
                    Box(Modifier.background(MenuStyle.selected).padding(horizontal = 7.dp, vertical = 2.dp)) {
                        Label(MenuStyle.caps(tr("Coming soon")), MenuStyle.heading(15f, MenuStyle.selectedText))
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Label(MenuStyle.caps(title), MenuStyle.heading(32f))
                Spacer(Modifier.height(2.dp))
                // The performance card shows no description. Its target tiles and note take that
                // place instead.
                if (!performance) {
                    Label(description, MenuStyle.body(16f, Color.White.copy(alpha = 0.9f)), maxLines = 3)
                    Spacer(Modifier.height(14.dp))
                }

                // The picked experience, right above its buttons. It belongs
                // with them: the tiles choose the goal, the buttons act on it.
                if (performance) {
                    TargetRow(state)
                    Spacer(Modifier.height(12.dp))
                }
                ActionRow(state, online, story, performance)
            }

            // The files line sits outside the fixed-width text column, below the action buttons.
            if (!online && story) FilesLine(state)
        }
    }
}

/** The buttons that act on the selected card, under its hero text. */
@Composable
private fun ActionRow(state: HomeState, online: Boolean, story: Boolean, performance: Boolean) {
    // Only the mods and radio cards get an open-page button, and never on the online page.
    val openModes = !online && (state.card == HomeState.Card.MODS || state.card == HomeState.Card.RADIO)
    // Nothing is drawn when online, or when the card is neither story, open-page nor performance.
    // In that case the hero shows no button row.
    if (online || !(story || openModes || performance)) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (story) {
            // An empty playTitle falls back to the translated "Play". The button needs both
            // playEnabled and the mode lock to be off.
            MenuButton((state.playTitle.ifEmpty { tr("Play") }), enabled = state.playEnabled && state.modesEnabled, onClick = { state.onPlay() })
        }
        val card = state.card
        // The map dropdown appears only on the sandbox card, next to Play.
        if (story && card == HomeState.Card.SANDBOX) MapMenu(state)
        if (openModes) {
            MenuButton(
                tr(if (card == HomeState.Card.RADIO) "Open Self Radio" else "Open Mods"),
                enabled = state.modesEnabled, onClick = { state.onOpenPage(card) }
            )
        }
        if (performance) {
            // Advanced, not the point here. Smaller, and they do not push the
            // note off the row.
            val padding = PaddingValues(16.dp, 9.dp)
            MenuButton(tr("Custom tuning"), enabled = state.modesEnabled, contentPadding = padding, onClick = state.onCustomTuning)
            MenuButton(tr("Advanced graphics"), enabled = state.modesEnabled, contentPadding = padding, onClick = state.onSettings)
            // weight(1f) gives the note the rest of the row, so it wraps up to three lines instead
            // of widening the row.
            Label(targetNote(), MenuStyle.body(13f, MenuStyle.dimText), Modifier.weight(1f), maxLines = 3)
        }
    }
}

/**
 * Picks the note under the target tiles. The checks run in order: no current target but a chosen
 * one means custom, then no target at all, then a tuner result, then a custom tuning entry, and
 * otherwise the default line.
 */
private fun targetNote(): String {
    val current = PerformanceTarget.current
    val hz = Screen.maxRefreshRate
    return if (current == null && PerformanceTarget.chosen != null) {
        // A goal was chosen, but the graphics were changed by hand since.
        tr("Custom: you changed the graphics by hand. Pick a goal to go back to it.")
    } else if (current == null) {
        tr("Set for this iPhone \u00b7 {arg0} Hz screen. Pick a goal and it fine-tunes itself while you play.", hz)
    } else if (PerformanceTuner.lastResult != null) {
        // The !! relies on lastResult still being non-null after the check on the line above.
        tr("Tuned on this iPhone while you play. Last time: {arg0}.", PerformanceTuner.lastResult!!)
    } else if (TuningStore.active() != null) {
        tr("Set by Custom tuning on this iPhone. Fine-tunes itself while you play.")
    } else {
        tr("Set for this iPhone \u00b7 {arg0} Hz screen. Fine-tunes itself while you play.", hz)
    }
}

/**
 * Shared height for every target tile.
 */
private val performanceRow = 66.dp

/** Wide painted tiles, one per performance target. */
@Composable
private fun TargetRow(state: HomeState) {
    val current = PerformanceTarget.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each tile has weight(1f), so all targets split the row width evenly.
        for (target in PerformanceTarget.entries) {
            val selected = target == current
            // Apply the target, then bump the revision so the screen redraws.
            TargetTile(target, selected, state.modesEnabled, Modifier.weight(1f)) {
                target.apply()
                state.revision++
            }
        }
    }
}

/** One painted target tile: picture dimmed so the words and the mark read. */
@Composable
internal fun TargetTile(target: PerformanceTarget, selected: Boolean, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // pressable returns the click modifier and a pressed flag. The flag dims the tile to 0.7 while
    // it is held.
    val (press, pressed) = Modifier.pressable(enabled, onClick)
    var frame = modifier.height(performanceRow).background(Color(0.12f, 0.12f, 0.12f)).clipToBounds()
    // Only the tile that matches PerformanceTarget.current gets the border and the check badge.
    if (selected) frame = frame.border(3.dp, MenuStyle.selected)
    Box(frame.then(press).alpha(if (pressed) 0.7f else 1f)) {
        Picture(target.image, Modifier.fillMaxSize())
        // The wash darkens toward the bottom, where the title and goal text sit.
        Box(Modifier.fillMaxSize().shade(horizontal = false, 0.2f to Color.Black.copy(alpha = 0.1f), 1f to Color.Black.copy(alpha = 0.85f)))
        Column(Modifier.align(Alignment.BottomStart).padding(start = 8.dp, end = 6.dp, bottom = 6.dp)) {
            Label(MenuStyle.caps(target.title), MenuStyle.heading(17f))
            Label(target.goal, MenuStyle.body(12f, Color.White.copy(alpha = 0.85f)))
        }
        if (selected) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp).size(16.dp).background(MenuStyle.selected),
                contentAlignment = Alignment.Center
            ) {
                // The check badge is drawn in the top-right corner, clear of the text at the
                // bottom.
                Label("\u2713", MenuStyle.heading(13f, MenuStyle.selectedText))
            }
        }
    }
}

/** The footer: the preload status and, with a gamepad, its controller line
 *  and button hints. */
@Composable
private fun BottomBar(state: HomeState) {
    Row(
        Modifier.fillMaxWidth().padding(start = margin, top = 8.dp, end = margin, bottom = 6.dp).height(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted left group takes the free width, so the pad hints stay at their natural
        // size on the right.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            state.preloadText?.let {
                Label(it, MenuStyle.body(12f, MenuStyle.dimText))
            }
            // The controller line appears only while a controller is connected, even if
            // controllerText is set.
            if (state.controllerConnected) state.controllerText?.let {
                Label(it, MenuStyle.body(12f, MenuStyle.dimText))
            }
        }
        // The pad hints stay over on the right.
        if (state.controllerConnected) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each pair holds a translated action and the key cap shown beside it.
                val buttons = listOf(tr("Move") to "\u2725", tr("Tab") to "LB", tr("Select") to "A")
                for ((label, key) in buttons) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        Label(MenuStyle.caps(label), MenuStyle.heading(14f))
                        KeyCap(key)
                    }
                }
            }
        }
    }
}


/** The mode cards in one row, scrolling sideways when they do not fit. */
@Composable
private fun CardRow(state: HomeState, cardHeight: Dp, modifier: Modifier) {
    val scroll = rememberScrollState()
    // Keep the selected card in view. The cards are equal, so scroll to the
    // same fraction along.
    val card = state.card
    LaunchedEffect(card) {
        // The scroll range is split into equal steps, one per card after the first. With maxValue
        // 600 and four cards, the step is 200, so ordinal 2 scrolls to 400. coerceAtLeast(1) keeps
        // a single card from dividing by zero.
        val step = scroll.maxValue.toFloat() / (HomeState.Card.entries.size - 1).coerceAtLeast(1)
        // The effect restarts on each card change. It does nothing when everything fits and
        // maxValue is 0.
        if (scroll.maxValue > 0) scroll.animateScrollTo((state.card.ordinal * step).toInt())
    }
    Row(
        modifier.fillMaxWidth().padding(horizontal = margin).horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (card in HomeState.Card.entries) {
            // While modes are locked, only the running mode's card stays bright.
            val active = state.modesEnabled || state.modeIndex == card.ordinal
            // Taps are ignored on every card while modes are locked, including the running mode's
            // card.
            val (press, pressed) = Modifier.pressable(state.modesEnabled) { state.tapped(card) }
            var frame = Modifier.height(cardHeight).aspectRatio(16f / 9f).background(Color(0.12f, 0.12f, 0.12f)).clipToBounds()
            if (card == state.card) frame = frame.border(3.dp, MenuStyle.selected)
            Box(
                frame.then(press).alpha(if (pressed) 0.7f else if (active) 1f else 0.45f)
            ) {
                // Card art uses the hero image name with "-card" added.
                Picture(card.image + "-card", Modifier.fillMaxSize())
                Box(Modifier.fillMaxSize().shade(horizontal = false,
                    0.35f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.8f)))
                Label(
                    MenuStyle.caps(card.title),
                    MenuStyle.heading(17f),
                    Modifier.align(Alignment.BottomStart).padding(start = 9.dp, end = 6.dp, bottom = 6.dp)
                )
            }
        }
    }
}

/**
 * A tappable status line for the game files. It shows an icon for the files state, then
 * state.filesText, and calls onFiles when tapped while modes are unlocked.
 */
@Composable
private fun FilesLine(state: HomeState) {
    val (press, pressed) = Modifier.pressable(state.modesEnabled, state.onFiles)
    Row(
        press.alpha(if (!state.modesEnabled) 0.45f else if (pressed) 0.6f else 1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        when (state.filesState) {
            HomeState.FilesState.BUSY -> Spinner(MenuStyle.dimText)
            HomeState.FilesState.READY -> Label("\u2713", MenuStyle.body(13f, MenuStyle.dimText, FontWeight.Bold))
            HomeState.FilesState.ATTENTION -> Label("\u26a0", MenuStyle.body(13f, MenuStyle.warning))
            HomeState.FilesState.PROBLEM -> Label("\u26a0", MenuStyle.body(13f, MenuStyle.problem))
        }
        Label(
            state.filesText,
            MenuStyle.body(13f, if (state.filesState == HomeState.FilesState.READY) MenuStyle.dimText else MenuStyle.text, FontWeight.Medium)
        )
    }
}

/** The sandbox map choice, dressed like the settings dropdowns. */
@Composable
private fun MapMenu(state: HomeState) {
    // The open flag lives in composition, so the popup closes when this button leaves the screen.
    val popup = remember { mutableStateOf(false) }
    val maps = GameSettings.sandboxMapTitles
    // The second map counts as chosen only while the test map is available. Otherwise the first
    // map is shown, whatever mapIndex holds.
    val chosen = if (state.mapIndex == 1 && state.testMapAvailable) 1 else 0
    Box { // only the button anchors the upward popup
        MenuButton("${maps[chosen]} \u25be", enabled = state.modesEnabled,
            contentPadding = PaddingValues(16.dp, 9.dp), onClick = { popup.value = true })
        if (popup.value) {
            // The first map is always selectable. The others are enabled only when the test map is
            // available.
            val choices = maps.mapIndexed { index, title -> Choice(index, title, enabled = index == 0 || state.testMapAvailable) }
            // Picking an entry closes the popup before passing the index to onMap.
            ChoicePopup(choices, chosen, onDismiss = { popup.value = false }, alignment = Alignment.BottomStart) { index ->
                popup.value = false
                state.onMap(index)
            }
        }
    }
}

/**
 * With zero songs only the base sentence is returned. With 12 it adds " 12 songs." (the middle
 * part is translated).
 */
private fun radioSummary(): String {
    val songs = SelfRadioStore.songCount()
    return tr("Your own music as a radio station in every car.") +
        (if (songs == 0) "" else " " + tr("{arg0} songs", songs) + ".")
}

/**
 * Builds two fixed sentences and adds the enabled-mod count only when it is above zero.
 */
private fun modsSummary(): String {
    val on = ModStore.enabledCount()
    return tr("Cars, skins and script mods, put in with a tap and switched on or off one by one.") +
        " " + tr("Official patches from the app, such as the game's original sound files.") +
        if (on == 0) "" else " " + tr("{arg0} mods on", on) + "."
}

/** A small turning arc, shown while work is in progress. */
@Composable
fun Spinner(color: Color, size: Dp = 12.dp) {
    // One turn takes 900 ms at constant speed and restarts at 0 with no easing, so the spin looks
    // continuous.
    val turning = rememberInfiniteTransition(label = "spin")
    val angle by turning.animateFloat(0f, 360f,
        infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), label = "angle")
    Canvas(Modifier.size(size).rotate(angle)) {
        // A 270-degree arc leaves a gap that makes the turning visible. The stroke is a sixth of
        // the smaller side, so a 12.dp spinner draws 2.dp lines.
        drawArc(color, startAngle = 0f, sweepAngle = 270f, useCenter = false,
            style = Stroke(width = this.size.minDimension / 6))
    }
}
