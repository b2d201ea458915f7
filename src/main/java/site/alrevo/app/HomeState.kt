/*
 * Keeps the home screen's card, mode, files and play status as Compose state, and turns taps and
 * pad presses into calls on callbacks that the caller assigns. Pad left and right go through
 * tapped, so both kinds of input fire onMode for the two mode cards. While modesEnabled is false,
 * neither kind of input has any effect.
 */
package site.alrevo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The home screen's state. Observable: every field is mutableStateOf, so
 * Compose recomposes the home scene whenever it changes.
 */
class HomeState {
    companion object {
        const val PAD_LEFT = 1
        const val PAD_RIGHT = 2
        const val PAD_A = 3
        const val PAD_LB = 4
        const val PAD_RB = 5
    }

    /**
     * Entry order is the pad order, since PAD_LEFT steps to the previous entry and PAD_RIGHT to
     * the next. STORY and SANDBOX must keep ordinals 0 and 1, because those ordinals index
     * GameMode entries and are passed to onMode.
     */
    enum class Card(val image: String) {
        STORY("home-story"),
        SANDBOX("home-sandbox"),
        PERFORMANCE("home-performance"),
        MODS("home-mods"),
        RADIO("home-radio");

        val title: String
            get() = when (this) {
                STORY, SANDBOX -> GameMode.entries[ordinal].title
                PERFORMANCE -> tr("Performance")
                MODS -> tr("Mods & patches")
                RADIO -> tr("Self Radio")
            }
    }

    enum class FilesState { READY, ATTENTION, PROBLEM, BUSY }

    var card by mutableStateOf(Card.STORY)
    var onlineShown by mutableStateOf(false)
    var modeIndex by mutableStateOf<Int?>(null)
    var modesEnabled by mutableStateOf(true)
    var modeHint by mutableStateOf<String?>(null)
    var filesState by mutableStateOf(FilesState.BUSY)
    var filesText by mutableStateOf("")
    var preloadText by mutableStateOf<String?>(null)
    var controllerText by mutableStateOf<String?>(null)
    var controllerConnected by mutableStateOf(false)
    var playTitle by mutableStateOf("")
    var playEnabled by mutableStateOf(true)
    var revision by mutableStateOf(0)
    var mapIndex by mutableStateOf(0)
    var testMapAvailable by mutableStateOf(false)

    // ---- actions, wired by the caller ----------------
    var onPlay: () -> Unit = {}
    var onSettings: () -> Unit = {}
    var onControls: () -> Unit = {}
    var onFiles: () -> Unit = {}
    var onMode: (Int) -> Unit = {}
    var onMap: (Int) -> Unit = {}
    var onCustomTuning: () -> Unit = {}
    var onOpenPage: (Card) -> Unit = {}
    var onLink: (String) -> Unit = {}

    /** Pad button press; true = consumed. */
    fun pad(button: Int): Boolean {
        // Returning false here leaves the press unconsumed, LB and RB included.
        if (!modesEnabled) return false  // disabled modes suppress the pad
        when (button) {
            // At either end the press is still consumed and the card stays as it is. For example,
            // PAD_LEFT on SANDBOX (ordinal 1) calls tapped(STORY), which fires onMode(0).
            PAD_LEFT -> if (!onlineShown && card.ordinal > 0)
                tapped(Card.entries[card.ordinal - 1])
            PAD_RIGHT -> if (!onlineShown && card.ordinal < Card.entries.size - 1)
                tapped(Card.entries[card.ordinal + 1])
            PAD_A -> if (!onlineShown) when (card) {
                Card.STORY, Card.SANDBOX ->
                    if (playEnabled) onPlay()
                Card.MODS, Card.RADIO -> onOpenPage(card)
                Card.PERFORMANCE -> {}
            }
            PAD_LB -> onlineShown = false
            // The first RB opens the online panel; a second RB while it is shown opens settings
            // instead.
            PAD_RB -> if (onlineShown) onSettings() else onlineShown = true
            else -> return false
        }
        return true
    }

    fun setFiles(state: FilesState, title: String, detail: String) {
        filesState = state
        // For example, title "Ready" with detail "2 missing" gives "Ready · 2 missing"; an empty
        // detail leaves just the title.
        filesText = if (detail.isEmpty()) title else "$title · $detail"
    }

    fun setMode(index: Int?, detail: String, enabled: Boolean) {
        // This is true only when a mode arrives after none was set. The card then jumps to that
        // mode's entry once, and only if a mode card is showing. In that case index must be a
        // valid Card ordinal.
        val modeMissing = modeIndex == null && index != null
        modeIndex = index
        modesEnabled = enabled
        if (modeMissing && (card == Card.STORY || card == Card.SANDBOX))
            card = Card.entries[index!!]
        modeHint = if (index != null) null else detail
    }

    fun tapped(card: Card) {
        if (!modesEnabled) return
        if (card == Card.STORY || card == Card.SANDBOX) onMode(card.ordinal)
        this.card = card
    }
}
