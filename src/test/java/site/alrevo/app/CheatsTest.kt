/*
 * Plays the game until the world is ready, opens Cheats over it and checks each cheat's effect in
 * the engine's log, then tests vehicle parsing, money input, story-cheat inputs and mod keys
 * directly. Before each test a game is copied in so Home can play; after it, the engine's text
 * request and mod keys are put back so one test's settings don't reach the next.
 */
package site.alrevo.app

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.GameArchive
import site.alrevo.stubs.Servers
import java.io.File
import java.lang.reflect.Proxy

/** Cheats and the mod-keys tray in a run on the stand-in engine (its catalog and mod keys: the pom's), then their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class CheatsTest {
    @Before
    fun start() {
        Servers.start(); Welcome.shown = true
        // Copies the files the bundled manifest lists into "My game" under documents, so Home
        // finds game files ready.
        GameArchive.copy(File("src/main/assets/manifest.json"), File(Paths.documents, "My game"))
    }

    @After
    fun stop() {
        Engine.setEnv("PG_STANDIN_TEXT", "")
        // Restores the mod keys the process was started with.
        Engine.setEnv("PG_STANDIN_MODKEYS", System.getenv("PG_STANDIN_MODKEYS"))
    }

    /**
     * The engine writes a line here for each call the app makes into it, so the tests read effects
     * from it.
     */
    private val log get() = File(Paths.documents, "native-port.log")

    /** Home's Play until the world is ready, then settings open over the game on Cheats. */
    private fun Device.playOnCheats(cheats: Boolean = true) {
        play()
        waitFor("the world") { log.isFile && "WORLD_READY" in log.readText() }
        // Back opens settings over the running game; cheats = false stays in the game.
        if (cheats) { press(KeyEvent.KEYCODE_BACK); tap("Cheats") }
    }

    @Test
    fun aVehicleFoundBySearchSpawns() = Device().use {
        it.playOnCheats()
        it.tapRow("Spawn vehicle")
        // "4 / 4" means the whole catalog is listed before any search.
        it.waitFor("the catalog") { "4 / 4" in texts() }
        it.type("gt RAC")
        // Each search word is matched on its own, so "gt RAC" leaves only Racer GT: 1 of 4.
        assertTrue("1 / 4" in it.texts() && "Hatchback" !in it.texts())
        it.tap("Racer GT")
        it.waitFor("the answer") { "Spawned Racer GT." in texts() }
        // Spawning Racer GT reaches the engine as model 1002.
        assertTrue("Spawn: model 1002 entered, done" in log.readText())
    }

    @Test
    fun aPresetBecomesTheMoney() = Device().use {
        it.playOnCheats()
        it.tapRow("Set money")
        it.tapRow("$10,000,000")
        it.waitFor("the answer") { "Money set to $10,000,000." in texts() }
        assertTrue("Cash: 10000000" in log.readText())
    }

    @Test
    fun aSwitchTurnsOnAndAnActionOfASubmenuRuns() = Device().use {
        it.playOnCheats()
        it.tapRow("God mode")
        // God mode's switch is cheat 0, which Input now reports as on.
        assertTrue(Input.cheatEnabled(0))
        it.tapRow("Time")
        it.tapRow("Noon")
        it.waitFor("the answer") { "Noon: done." in texts() }
        // Noon runs command 3 with the hour, 12, as its value.
        assertTrue("Cheat: command 3, value 12" in log.readText())
    }

    @Test
    fun aStoryCheatPressesItsButtonsOnceSettingsClose() = Device().use {
        it.playOnCheats()
        it.tapRow("Fast run")
        // Tapping a story cheat closes settings at once; its buttons go to the game after that.
        assertFalse("Cheats" in it.texts())
        it.settle(2000)
        val pad = log.readLines().map { l -> l.substringAfter("] ") }.filter { l -> l.startsWith("Virtual pad:") }
        val inputs = StoryCheat.all.first { c -> c.title == "Fast run" }.inputs.map(StoryCheat::state)
        // Each input is sent as its pad state and then an empty PadState, so the log reads input,
        // release, input, release, in order.
        assertEquals(inputs.flatMap { s -> listOf(s, PadState()) }.map { s -> "Virtual pad: buttons ${s.buttons}, triggers ${s.leftTrigger} ${s.rightTrigger}" }, pad)
    }

    @Test
    fun aModsTextRequestAndTheTrayKeysReachTheMod() {
        // "title|initial|max length": a request titled Plate, starting as ABC, at most 6
        // characters.
        Engine.setEnv("PG_STANDIN_TEXT", "Plate|ABC|6")
        Device().use {
            it.playOnCheats(cheats = false)
            it.waitFor("the request") { "Plate" in texts() }
            // Longer than 6 is refused whole: the mod gets the initial text.
            it.type("TOOLONG")
            it.tap("DONE")
            assertFalse("Plate" in it.texts())
            // The touch controls' Mods button opens the tray.
            it.activity.modKeys!!.trayOpen = true
            it.settle()
            it.tap("F5")
            it.tap("⌨ Type")
            // Without a request, typed letters go as keys and a deleted one as the delete key.
            it.type("ab")
            it.type("a")
            it.settle(1000)
            // Each key goes up again (the tray lets all of its keys up when it closes).
            val down = log.readLines().map { l -> l.substringAfter("] ") }.filter { l -> (l.startsWith("Script key") || l.startsWith("Script text")) && !l.endsWith(" up") }
            // ABC is the text the mod got; F5 is key 116; "ab" sends 65 and 66; typing "a" deletes
            // a letter, which goes as key 46.
            assertEquals(listOf("Script text: ABC", "Script key 116 down", "Script key 65 down", "Script key 66 down", "Script key 46 down"), down)
        }
    }

    // ---- Rules ----

    @Test
    fun vehicleLinesParseAndASearchNeedsEveryWord() {
        // 4294967295 is read as an unsigned 32-bit number, so the model comes out as -1; category
        // 6 is Sports.
        val racer = SpawnVehicle.parse("4294967295 6 racer Racer GT")!!
        assertEquals(listOf(-1, "racer", "Racer GT", "Sports"), listOf(racer.model, racer.name, racer.title, racer.category))
        // Unknown category 99 becomes "Other"; an empty title falls back to the name with a
        // capital letter.
        assertEquals("Kart" to "Other", SpawnVehicle.parse("7 99 kart ")!!.let { v -> v.title to v.category })
        // Without the title field, even an empty one, the line is refused.
        assertNull(SpawnVehicle.parse("7 6 kart"))
        // "suv" is in neither the name nor the title here, so the match comes from the category.
        assertTrue(SpawnVehicle.parse("8 2 baller Baller")!!.matches("suv"))
        // Case and extra spaces don't matter, and an empty search matches every vehicle.
        assertTrue(racer.matches(" gt  RAC ") && racer.matches(""))
        // One word that matches nothing ("boat") fails the whole search.
        assertFalse(racer.matches("gt boat"))
    }

    @Test
    fun aTypedAmountKeepsItsDigitsUpToTheIntCeiling() {
        val set = mutableListOf<Int>()
        // A proxy SettingsHost records each setMoney amount and returns null for every other call.
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SettingsHost::class.java)) { _, m, a ->
            if (m.name == "setMoney") set += a!![0] as Int
            null
        } as SettingsHost
        listOf("1a2b3", "99999999999", "none").forEach { amount -> applyMoney(amount, host) }
        // "1a2b3" keeps its digits as 123; "99999999999" is past Int and capped at Int.MAX_VALUE;
        // "none" has no digits, so setMoney is never called.
        assertEquals(listOf(123, Int.MAX_VALUE), set)
    }

    @Test
    fun aStoryCheatsInputsBecomeButtonsAndFullTriggers() {
        val skyfall = StoryCheat.all.first { it.title == "Skyfall" }
        // Skyfall starts with button bit 2, the full left trigger, button bit 3, then the full
        // right trigger.
        assertEquals(listOf(PadState(1 shl 2), PadState(leftTrigger = 1f), PadState(1 shl 3), PadState(rightTrigger = 1f)),
            skyfall.inputs.take(4).map(StoryCheat::state))
    }

    @Test
    fun modKeysRefreshIntoRankedKeysChipsAndLatchedModifiers() {
        Engine.load()
        // Backspace, F5, Shift, A and a key without a name, which is left out.
        Engine.setEnv("PG_STANDIN_MODKEYS", "0x08,0x74,0x10,0x41,0x07")
        // Starting the engine binds the keys listed above, so refresh has keys to read.
        Engine.start("", "", "", "", 0, "")
        val state = ModKeysState()
        var active = false
        state.activeChanged = { active = it }
        state.refresh()
        assertTrue(active && state.active)
        // F5 ranks first; 0x07 has no name, so four keys are left.
        assertEquals(listOf(0x74, 0x08, 0x10, 0x41), state.keys)
        // No menu keys: the bound F keys are the chips. Backspace bound without Delete is the delete key.
        assertEquals(listOf(0x74) to 0x08, state.menuChips to state.deleteKey)
        // Empties the log, so only the presses below are checked.
        Engine.drainLog()
        state.press(0x10, true); state.press(0x10, false)
        state.press(0x41, true); state.press(0x41, false)
        val sent = Engine.drainLog().decodeToString().lines().filter { it.startsWith("Script key") }
        // Shift latches: its own press and release send nothing, and A then goes between Shift
        // down and Shift up.
        assertEquals(listOf("Script key 16 down", "Script key 65 down", "Script key 65 up", "Script key 16 up"), sent)
    }
}
