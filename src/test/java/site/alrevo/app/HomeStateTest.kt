/*
 * Exercises HomeState with no views: pad codes move the selected card along a row that doesn't
 * wrap and act on the selected card, taps report a mode before moving the card, setMode moves the
 * card only for the first mode it receives, and setFiles joins a title and a detail. Each test
 * builds a fresh state whose four callbacks append to calls, so a test can assert exactly which
 * actions ran and in what order. modesEnabled locks input that changes the mode, and playEnabled
 * gates Play.
 */
package site.alrevo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.alrevo.app.HomeState.Card

@RunWith(RobolectricTestRunner::class)
class HomeStateTest {
    private val calls = mutableListOf<String>()
    private val state = HomeState().apply {
        onPlay = { calls += "play" }
        onSettings = { calls += "settings" }
        onOpenPage = { calls += "open $it" }
        onMode = { calls += "mode $it" }
    }

    @Test
    fun padMovesWithoutWrapAndIsRefusedWhileModesAreLocked() {
        // LEFT on the first card is still handled but leaves STORY selected, since the row doesn't
        // wrap.
        assertTrue(state.pad(HomeState.PAD_LEFT))
        assertEquals(Card.STORY, state.card)
        // Six RIGHTs reach RADIO and stop there.
        repeat(6) { state.pad(HomeState.PAD_RIGHT) }
        assertEquals(Card.RADIO, state.card)
        // An unknown pad code returns false.
        assertFalse(state.pad(99))
        state.onlineShown = true
        // With the online panel shown, LEFT is still handled but doesn't move the card.
        assertTrue(state.pad(HomeState.PAD_LEFT))
        assertEquals(Card.RADIO, state.card)
        state.modesEnabled = false
        // LB is refused while modes are locked, and the panel stays shown.
        assertFalse(state.pad(HomeState.PAD_LB))
        assertTrue(state.onlineShown)
    }

    @Test
    fun padActsOnTheCardAndSecondRbOpensSettings() {
        // A on the first card calls onPlay; once playEnabled is false, the second A records
        // nothing.
        state.pad(HomeState.PAD_A)
        state.playEnabled = false
        state.pad(HomeState.PAD_A)
        state.card = Card.PERFORMANCE
        // A on PERFORMANCE is handled without calling any callback.
        assertTrue(state.pad(HomeState.PAD_A))
        state.card = Card.MODS
        state.pad(HomeState.PAD_A)
        // A on MODS opens its page; after the first RB, A records nothing, and the second RB opens
        // Settings.
        state.pad(HomeState.PAD_RB)
        state.pad(HomeState.PAD_A)
        state.pad(HomeState.PAD_RB)
        assertEquals(listOf("play", "open MODS", "settings"), calls)
        state.pad(HomeState.PAD_LB)
        assertFalse(state.onlineShown)
    }

    @Test
    fun tapsSetTheModeFirstAndAreIgnoredWhileLocked() {
        // STORY and SANDBOX report modes 0 and 1; RADIO only moves the card.
        state.tapped(Card.STORY)
        state.tapped(Card.SANDBOX)
        state.tapped(Card.RADIO)
        state.modesEnabled = false
        // While locked, a tap neither calls onMode nor moves the card away from RADIO.
        state.tapped(Card.STORY)
        assertEquals(listOf("mode 0", "mode 1"), calls)
        assertEquals(Card.RADIO, state.card)
    }

    @Test
    fun setModeMovesTheCardOnlyOnTheFirstModeAndHintsWithoutOne() {
        // A null mode with a hint shows that hint.
        state.setMode(null, "Pick a mode", true)
        assertEquals("Pick a mode", state.modeHint)
        // The first mode given moves the card to SANDBOX; the empty text clears the hint, and
        // false locks the modes.
        state.setMode(1, "", false)
        assertEquals(Card.SANDBOX, state.card)
        assertNull(state.modeHint)
        assertFalse(state.modesEnabled)
        // A later mode leaves the card alone, and a null in between doesn't make the next mode
        // move it from MODS.
        state.setMode(0, "", true)
        assertEquals(Card.SANDBOX, state.card)
        state.card = Card.MODS
        state.setMode(null, "", true)
        state.setMode(0, "", true)
        assertEquals(Card.MODS, state.card)
    }

    @Test
    fun setFilesJoinsTitleAndDetail() {
        // An empty detail leaves the title unchanged; otherwise title and detail are joined with a
        // middle dot.
        state.setFiles(HomeState.FilesState.READY, "Ready", "")
        assertEquals("Ready", state.filesText)
        state.setFiles(HomeState.FilesState.ATTENTION, "Ready", "3 missing")
        assertEquals("Ready · 3 missing", state.filesText)
        assertEquals(HomeState.FilesState.ATTENTION, state.filesState)
    }
}
