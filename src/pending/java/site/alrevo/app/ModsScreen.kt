package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each footer is a lazy-list item built from one translated string.
 */
@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsWarningFooter() {
    MenuFooter(tr("Mods are other players' changes and can cause crashes. Official patches come from the app and work like the rest of the game."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsPickFooter() {
    // Lists the accepted mod formats; keep it in step with what the picker accepts.
    MenuFooter(tr("Pick a mod as you downloaded it (zip, rar, oiv, asi or loose files). The app finds where each file goes. Car, skin and add-on mods need the game files on this iPhone."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsPackedFooter() {
    MenuFooter(tr("The game can't use a mod that is still packed. Tap one to install it."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsRestartFooter() {
    MenuFooter(tr("Changes apply the next time the game starts. Mods can cause crashes and glitches that we can't fix: ask about them in the Mods topic on Telegram."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsExtraFilesFooter() {
    MenuFooter(tr("Extra game files from the app. They work like the rest of the game, not like mods."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsPatchFooter() {
    // The text states when downloads use Wi-Fi, mobile data or Low Data Mode; keep it matching the
    // setting's behaviour.
    MenuFooter(tr("Off: patches download on Wi-Fi only. On: also on mobile data and personal hotspots, which can use several GB of your data plan. Never in Low Data Mode."))
}

@Suppress("FunctionName", "NonComposableInvocationInComposable")
@Composable
internal fun LazyItemScope.ModsSongsFooter() {
    // Two tr strings joined by a space so they read as one paragraph while each is translated on
    // its own.
    MenuFooter(
        tr("Pick songs from Files (MP3, M4A, AAC, WAV, AIFF or FLAC), or copy them into Files › On My iPhone › GTA V Port › Self Radio. Songs from Apple Music or Spotify can't be added: they're protected.") + " " +
            tr("Shuffle and In order start each song from the beginning, and Next song skips one. Like a radio station joins songs midway, as on a real station."),
    )
}
