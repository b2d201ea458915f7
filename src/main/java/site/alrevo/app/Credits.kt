/*
 * Builds the credits page as one lazy menu list: a row for each contributor, then the supporters
 * or a placeholder, a support action, the Android beta testers, a logo box and a fan-project
 * footer. The contributor, supporter and tester lists are fixed private values that only
 * CreditsPage reads. A contributor with at least one link gets a row of small vector marks. mark()
 * draws each one white, LinkMark tints it to the row's text color, and a tap passes its URL to the
 * host's openURL. Every row's list key and focus id are built from its section and name, so a name
 * must not repeat within one section.
 */
package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Kept as a LazyItemScope lambda value so that CreditsPage can pass it straight to item(content =
 * ...) as the last entry of the list.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
internal val creditsFooter: @Composable LazyItemScope.() -> Unit =
    { MenuFooter(tr("GTA V Port is a fan project. Not affiliated with or endorsed by Rockstar Games or Take-Two Interactive.")) }

/**
 * Contributors in display order. Each entry has a name, a work line and a share line, which
 * CreditsPage translates separately and stacks, and two optional link URLs. A null link leaves out
 * its mark, and an entry with both links null gets no trailing button at all, as the third entry
 * shows.
 */
private val people = listOf(
    Person(
        "alex_dev",
        "Made the port: the engine build, the Metal renderer, the menus and screens, Self Radio, mods and the releases",
        "About 800 commits",
        "https://github.com/alex_dev",
        "https://x.com/alex_dev",
    ),
    Person(
        "Sam (SamCoDev)",
        "Community Management, Administration, Co-Development, Android Port, and File Redistribution",
        "Co-Developer & Administration",
        "https://github.com/SamCoDev",
        "https://x.com/SamCoDev",
    ),
    Person(
        "padfriend",
        "Controllers: gamepad menus, DualSense feedback (pedal feel, light bar) and the laptop pose",
        "34 commits",
        null,
        null,
    ),
    Person(
        "hookfixer",
        "A fix in the Script Hook V fork that the .asi mods run on",
        "1 fix",
        "https://github.com/hookfixer",
        "https://x.com/hookfixer",
    ),
    Person(
        "cheatlister",
        "The game's own cheats listed in Settings, as a pull request",
        "1 pull request",
        "https://github.com/cheatlister",
        null,
    ),
)

/**
 * Shown as one heart-prefixed row per name under the Supporters header. An empty list makes
 * CreditsPage show a single placeholder row instead.
 */
private val supporters = listOf(
    "Riley", "Morgan", "Casey",
    "Jordan", "Taylor", "Quinn", "Avery", "Parker", "Rowan"
)

// Android beta testers
private val betaTesters = listOf(
    "tester01", "tester02",
    "tester03", "tester04", "tester05", "tester06", "tester07", "tester08", "tester09",
    "tester10", "tester11", "tester12", "tester13", "tester14",
)

/**
 * Takes the caller's MenuFocus rather than remembering its own, so every focus id in this list
 * shares one focus space and must be unique within it.
 */
@Composable
fun CreditsPage(host: SettingsHost, focus: MenuFocus) {
    // Everything goes into one MenuList, so the pad moves through people, supporters, the support
    // action and testers in a single focusable column.
    MenuList {
        menuHeader(tr("Made by"))
        for (person in people) {
            // The list key and the focus id are the same "person:" string, so a contributor keeps
            // both its slot and its focus across recompositions.
            item(key = "person:${person.name}") {
                val shown = person.name
                // listOfNotNull drops a missing link, so links holds zero, one or two (icon,
                // accessibility label, url) triples. When there are two, the GitHub mark comes
                // first.
                val links = listOfNotNull(
                    person.github?.let { Triple(githubMark, "${shown} GitHub", it) },
                    person.x?.let { Triple(xMark, "${shown} X", it) },
                )
                // The two text lines are translated one by one and joined with a newline. button
                // is null when links is empty, so a row without links draws no trailing marks, and
                // the row itself has no onClick.
                MenuRow(
                    focus, "person:${person.name}", person.name,
                    value = tr(person.work) + "\n" + tr(person.share),
                    button = if (links.isEmpty()) null else {
                        { selected ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // selected is the row's focus state as MenuRow passes it. The
                                // marks switch to the selected text color so they stay readable on
                                // the highlighted row, and each mark opens only its own URL.
                                links.forEach { (vector, label, url) ->
                                    LinkMark(vector, label, if (selected) MenuStyle.selectedText else MenuStyle.dimText) {
                                        host.openURL(url)
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }

        menuHeader(tr("Supporters"))
        // With no names this adds the placeholder, and the loop below adds nothing, so only one of
        // the two ever shows rows.
        if (supporters.isEmpty()) {
            item(key = "noSupporters") {
                MenuRow(
                    focus, "noSupporters", tr("No names to show yet"),
                    value = tr("The people who support the port get their names here."),
                )
            }
        }
        for (name in supporters) {
            item(key = "supporter:${name}") {
                // Only the value "Supporter" is translated. The name is shown as given, after the
                // heart.
                MenuRow(
                    focus, "supporter:${name}", "♥︎  ${name}",
                    value = tr("Supporter"),
                )
            }
        }
        // Added after the supporter rows whether or not any exist. It is the one row in this
        // section with an action, which sends the host to the support page.
        item(key = "support") {
            MenuRow(
                focus, "support", tr("Support the port…"),
                value = "portsite.example/support", tone = Tone.ACTION,
                onClick = { host.openURL("https://portsite.example/support") },
            )
        }

        menuHeader(tr("Android beta testers"))
        for (name in betaTesters) {
            item(key = "tester:${name}") {
                MenuRow(
                    focus, "tester:${name}", name,
                    value = tr("Tested the Android port before its release"),
                )
            }
        }

        // The logo gets its own full-width 56dp slot with padding above and below. It has no key
        // because nothing in it changes.
        item {
            RockstarLogo(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 22.dp)
                    .fillMaxWidth()
                    .height(56.dp),
            )
        }
        // Added last, so the footer always sits under the logo.
        item(content = creditsFooter)
    }
}

@Composable
private fun RockstarLogo(modifier: Modifier) {
    // Placeholder for the publisher's logo art: one white rounded rectangle.
    Box(modifier, contentAlignment = Alignment.Center) {
        // The inner box is fixed at 120 by 56dp, so the 56dp height that CreditsPage gives the
        // outer modifier fits it exactly, centered across the width.
        Box(Modifier.size(width = 120.dp, height = 56.dp).background(Color.White, RoundedCornerShape(8.dp)))
    }
}

/** A small tappable link mark tinted with the given color, labeled for TalkBack. */
@Composable
private fun LinkMark(
    mark: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    // The Image's own contentDescription is null, and the label is set through semantics on the
    // same modifier that carries clickable, so TalkBack reads it on the tappable node. padding
    // comes before size, so the 4dp margin surrounds a 22dp icon and the click area covers just
    // the 22dp part.
    Image(
        rememberVectorPainter(mark),
        contentDescription = null,
        modifier = Modifier
            .padding(4.dp)
            .size(22.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        colorFilter = ColorFilter.tint(color),
    )
}

// Drawn in white so LinkMark's tint sets their color.
private val githubMark = mark(
    "M9.4 16.6L4.8 12l4.6-4.6L8 6l-6 6 6 6 1.4-1.4zm5.2 0l4.6-4.6-4.6-4.6L16 6l6 6-6 6-1.4-1.4z"
)
private val xMark = mark(
    "M20 2H4c-1.1 0-2 .9-2 2v18l4-4h14c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2z"
)

/**
 * Each mark uses a 24 by 24 viewport and an 18dp default size, and LinkMark's size(22.dp) scales
 * it up. The path text is parsed once, when the top-level value is first initialized.
 */
private fun mark(path: String): ImageVector = ImageVector.Builder(
    defaultWidth = 18.dp, defaultHeight = 18.dp,
    viewportWidth = 24f, viewportHeight = 24f,
).addPath(addPathNodes(path), fill = SolidColor(Color.White)).build()

/**
 * A plain holder. github and x are nullable link URLs that CreditsPage turns into marks, and name
 * is also part of the list key and focus id.
 */
private class Person(val name: String, val work: String, val share: String, val github: String?, val x: String?)
