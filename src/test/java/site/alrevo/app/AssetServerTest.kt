/*
 * Uses the Game files page to point the app at a typed game-file server, then calls AssetServer
 * directly to check ranged reads, retries and the version check. Each test starts the servers and
 * marks the welcome as shown before a Device is built, and the preload tests begin from saved
 * settings instead of taps.
 */
package site.alrevo.app

import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowStatFs
import site.alrevo.stubs.GameFileServer
import site.alrevo.stubs.Servers
import java.io.File
import java.nio.ByteBuffer

/** A game-file server the player types in (GameFileServer), the engine reading from it, and the background preload. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class AssetServerTest {
    /**
     * The link typed into the page; once accepted, GameSettings.assetServer must hold exactly
     * this.
     */
    private val address = GameFileServer.ADDRESS

    /**
     * With the welcome marked as shown, Home opens straight on the game-files row.
     */
    @Before
    fun start() { Servers.start(); Welcome.shown = true }

    /** Types [link] into the Game files page's link field and goes on. */
    private fun Device.useLink(link: String) {
        // The row only shows once the folder check has found no game files.
        waitFor("the folder check") { "No game files yet · Game files" in texts() }
        tap("No game files yet · Game files")
        waitFor("the page") { "NO GAME FILES YET" in texts() }
        // Scrolls until Continue is on screen, so the tap after the typing finds it.
        reveal("Continue")
        type(link)
        tap("Continue")
    }

    @Test
    fun aTypedServerIsKeptAndThePreloadBringsTheGameOntoTheDevice() = Device().use { device ->
        device.useLink(address)
        device.waitFor("the server kept") { "STREAMING FROM YOUR SERVER" in texts() }
        assertEquals(address, GameSettings.assetServer)
        // Pad B goes back from the page, and the preload keeps going until Home reports every file
        // on the device.
        device.press(android.view.KeyEvent.KEYCODE_BUTTON_B)
        device.waitFor("the preload") { "All game files on device" in texts() }
    }

    @Test
    fun aServerOfAnotherVersionGivesTheErrorCard() = Device().use { device ->
        GameFileServer.version.set("0.9")
        try {
            device.useLink(address)
            device.waitFor("the error card") { "THAT SERVER HAS OTHER GAME FILES" in texts() }
            // The refused link is not saved.
            assertEquals("", GameSettings.assetServer)
        } finally {
            GameFileServer.version.set(null)
        }
    }

    @Test
    fun aWantedPreloadGoesOnAfterARestart() {
        // The server and the wanted flag are set before the Device exists, as after a restart
        // mid-preload, so the new activity goes on with no taps.
        GameSettings.assetServer = address
        GameSettings.defaults["assetPreloadWanted"] = true
        Device().use { device -> device.waitFor("the preload") { "All game files on device" in texts() } }
    }

    @Test
    fun thePreloadNeedsTheRestOfTheGamePlusOneGBFree() {
        GameSettings.assetServer = address
        GameSettings.defaults["assetPreloadWanted"] = true
        // Leaves the documents folder only ten available blocks, far less than the remaining 20 kB
        // plus 1 GB, so the preload stops with the space message.
        ShadowStatFs.registerStats(Paths.documents, 100, 10, 10)
        Device().use { device ->
            device.waitFor("the space error") { texts().any { it.startsWith("Not enough free space. The rest of the game needs 20 kB plus 1.0 GB") } }
        }
    }

    @Test
    fun fetchReadsTheAskedBytesAShortEndAndZeroPastTheEnd() {
        Engine.load()
        AssetServer.use(address)
        val file = File("target/stubs/players/data/x64/audio/audio.rpf").readBytes()
        // One-element out array: fetch writes the file's full size into it.
        val total = LongArray(1)
        val out = ByteBuffer.allocateDirect(100)
        // 100 bytes asked from offset 6000 gives 100, the buffer holds file bytes 6000 to 6099,
        // and total reads 6144.
        assertEquals(100L, AssetServer.fetch("x64/audio/audio.rpf", 6000, out, total))
        assertArrayEquals(file.copyOfRange(6000, 6100), ByteArray(100).also { out.flip().get(it) })
        assertEquals(6144L, total[0])
        // From 6100 only 6144 − 6100 = 44 bytes remain, so the count is short; at 6144 it is 0,
        // not an error.
        assertEquals(44L, AssetServer.fetch("x64/audio/audio.rpf", 6100, ByteBuffer.allocateDirect(100), total))
        assertEquals(0L, AssetServer.fetch("x64/audio/audio.rpf", 6144, ByteBuffer.allocateDirect(100), total))
    }

    @Test
    fun fetchFailsOnAnotherAnswerAndTriesOnceMoreAfterACutConnection() {
        Engine.load()
        AssetServer.use(address)
        // A path the server doesn't have gets an answer other than the bytes, which fetch turns
        // into -1.
        assertEquals(-1L, AssetServer.fetch("x64/none.rpf", 0, ByteBuffer.allocateDirect(100), LongArray(1)))
        // Java's own HTTP client tries a request once more when it gets no answer, so a try of
        // AssetServer's takes two cuts.
        GameFileServer.cuts.set(2)
        assertEquals(100L, AssetServer.fetch("x64/audio/audio.rpf", 0, ByteBuffer.allocateDirect(100), LongArray(1)))
        // Four cuts use up the client's own retry on both of AssetServer's tries, so fetch gives
        // up with -1.
        GameFileServer.cuts.set(4)
        assertEquals(-1L, AssetServer.fetch("x64/audio/audio.rpf", 0, ByteBuffer.allocateDirect(100), LongArray(1)))
        // Dropped halfway through the bytes: the retry fills the buffer from its start.
        GameFileServer.halves.set(1)
        val out = ByteBuffer.allocateDirect(100)
        assertEquals(100L, AssetServer.fetch("x64/audio/audio.rpf", 0, out, LongArray(1)))
        val file = File("target/stubs/players/data/x64/audio/audio.rpf").readBytes()
        assertArrayEquals(file.copyOf(100), ByteArray(100).also { out.flip().get(it) })
    }

    @Test
    fun listVersionReadsAManifestHeadAndOtherVersionComparesWithTheBundledList() {
        // The server's manifest head gives "1.0"; a path with no list behind it gives null.
        assertEquals("1.0", AssetServer.listVersion(address))
        assertNull(AssetServer.listVersion("$address/elsewhere"))
        // A file that isn't a list of game files.
        assertNull(AssetServer.listVersion("https://mirror.example/files/game.zip?"))
        // otherVersion is true only for a version unlike the bundled list's "1.0"; an empty
        // version does not count as other.
        assertFalse(AssetServer.otherVersion("1.0"))
        assertTrue(AssetServer.otherVersion("0.9"))
        assertFalse(AssetServer.otherVersion(""))
    }
}
