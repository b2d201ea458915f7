/*
 * Runs the torrent download and sharing flows against the stub servers, with the players folder
 * under target/stubs as the other peer. Each test starts by switching sharing off and on again,
 * then drives Home through the Device helper. It polls with waitFor until the screen or the AlreVo
 * log shows the expected state. Results are checked on screen, in log lines, and by comparing the
 * install folder's data directory with the players' copy byte for byte.
 */
package site.alrevo.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import site.alrevo.stubs.Servers
import java.io.File

/** Getting and sharing the game over BitTorrent, with the other players' copy (target/stubs/players) as the swarm. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class TorrentTest {
    private val players = File("target/stubs/players/data")
    /**
     * This is a getter, so it follows GameInstall.installFolder each time it is read.
     */
    private val data get() = File(GameInstall.installFolder, "data")

    @Before
    fun start() {
        Servers.start()
        Welcome.shown = true
        // The one session outlives an earlier test's app: it ends here.
        TorrentManager.sharingEnabled = false
        // Switching sharing back on gives this test a session of its own.
        TorrentManager.sharingEnabled = true
    }

    /**
     * Only the message text of each AlreVo entry is kept, so tests can match whole lines or
     * prefixes.
     */
    private fun log() = ShadowLog.getLogsForTag("AlreVo").map { it.msg }

    private fun Device.waitFor(what: String, done: Device.() -> Boolean) {
        // Each of at most 300 rounds sleeps 50 ms of real time and then settles 100 ms, about 15 s
        // of wall time in all. The real sleep lets work on other threads move on between settles.
        repeat(300) { if (done()) return; Thread.sleep(50); settle(100) }
        // The failure message carries the screen's texts and the log, so a timeout shows where the
        // flow stopped.
        error("waited for $what: ${texts()} ${log()}")
    }

    /** From Home's files line to the confirmed torrent download. */
    private fun Device.downloadWithTorrent() {
        waitFor("the folder check") { "No game files yet · Game files" in texts() }
        tap("No game files yet · Game files")
        waitFor("the page") { "NO GAME FILES YET" in texts() }
        // The option may be below the visible part of the page, so it is brought into view before
        // the tap.
        reveal("Download with Torrent")
        tap("Download with Torrent")
        tap("DOWNLOAD")
    }

    @Test
    fun torrentDownloadShowsProgressStopsAndContinuesToReady() = Device().use { device ->
        device.downloadWithTorrent()
        // One peer is connected: the players' copy.
        device.waitFor("progress") { texts().any { "Connected to 1 players\nAbout a minute left" in it } }
        assertTrue(device.texts().any { it.startsWith("Downloaded ") && " · " in it })
        device.tap("Cancel")
        device.waitFor("the stop") { "Continue the download" in texts() }
        device.tap("Continue the download")
        // Continuing first checks what the stopped download already left before anything else.
        device.waitFor("the check of what is here") { texts().any { it.startsWith("CHECKING FILES ALREADY HERE") } }
        device.waitFor("ready") { "READY TO PLAY" in texts() }
        // Every file of the swarm's copy must sit under data with equal bytes. A missing file
        // makes readBytes throw and fails the test.
        assertTrue(players.walk().filter { it.isFile }.all { it.readBytes().contentEquals(File(data, it.relativeTo(players).path).readBytes()) })
        assertTrue(log().toString(), log().any { it.startsWith("Torrent: downloading (") } && log().any { it.startsWith("Torrent: complete, sharing (100%") })
    }

    @Test
    fun sharingFillsWhatTheCopyLacksPausesInTheBackgroundAndTurnsOff() {
        // The game in the app's folder, one of its files from another version: same size, other bytes.
        players.copyRecursively(data)
        // Zeros overwrite update.rpf, so sharing has to notice the different bytes and fetch the
        // players' version.
        File(data, "update/update.rpf").writeBytes(ByteArray(4096))
        Device().use { device ->
            device.waitFor("the gap filled") { "Torrent: this copy is now complete; sharing the whole game." in log() }
            assertArrayEquals(File(players, "update/update.rpf").readBytes(), File(data, "update/update.rpf").readBytes())
        }
        // Closing the first Device pauses the session. The second Device then expects it resumed,
        // not restarted.
        assertTrue(log().toString(), "Torrent: paused" in log())
        Device().use { device ->
            device.waitFor("the session going on") { "Torrent: resumed" in log() }
            // The Ready to play line opens the files page, which shows sharing's summary and its
            // switch.
            device.tap(device.texts().first { it.startsWith("Ready to play") })
            device.waitFor("the summary") { texts().any { it.startsWith("Sharing with 1 players · ") } }
            device.tap("Share the game files")
            device.waitFor("off") { "Off. Turn it on to help other players download the game faster." in texts() }
        }
    }

    @Test
    fun sharingChecksTheFilesOnceAGameHasEnded() {
        players.copyRecursively(data)
        // Sharing starts off, so the file check can only run once it is switched on after the game
        // has stopped.
        TorrentManager.sharingEnabled = false
        Engine.setEnv("PG_STANDIN_STOP", "Fatal Error: Error allocating 4096 bytes")
        try {
            Device().use { device ->
                device.play(false)
                device.waitFor("the stop") { "The game ran out of memory" in texts() }
                TorrentManager.sharingEnabled = true
                device.waitFor("the check, then sharing") { TorrentManager.sharingSummary.startsWith("Sharing with 1 players") }
            }
        } finally {
            // This is cleared in finally, so a failed assert cannot leave later tests with an
            // engine that stops this way.
            Engine.setEnv("PG_STANDIN_STOP", "")
        }
    }

    @Test
    fun torrentDownloadNeedsWhatIsMissingPlusOneGBFree() = Device().use { device ->
        ShadowStatFs.registerStats(File(GameInstall.installFolder, ".torrent-download"), 100, 10, 10)
        device.downloadWithTorrent()
        device.waitFor("the space error") { texts().any { it.startsWith("Not enough free storage. The download needs 1.0 GB free") } }
    }

    @Test
    fun aStalledDownloadAsksForMorePlayersAfterThreeMinutes() = Device().use { device ->
        // No other players: the swarm folder is unset.
        Engine.load()
        Engine.setEnv("FIVESTAR_SWARM", "")
        try {
            device.downloadWithTorrent()
            device.waitFor("the search") { texts().any { "Looking for players who share the game…" in it } }
            // 180 000 ms is the three minutes after which a download that receives nothing logs
            // that it has stalled.
            device.settle(180_000)
            assertTrue(log().toString(), log().any { it.startsWith("Torrent: nothing arrived for 3 minutes (0 peers connected") })
            device.tap("Cancel")
        } finally {
            // Restores the value from this JVM's environment so that later tests have their swarm
            // again.
            Engine.setEnv("FIVESTAR_SWARM", System.getenv("FIVESTAR_SWARM"))
        }
    }

    @Test
    fun aDownloadThatCantWriteStopsWithTheSessionsError() {
        // A file where the game's folder goes.
        GameInstall.installFolder.apply { parentFile.mkdirs() }.writeText("")
        // Because the install path is a plain file, writing under it fails, and that error must
        // reach the card and the log.
        Device().use { device ->
            device.downloadWithTorrent()
            device.waitFor("the error card") {
                texts().any { it.startsWith("The torrent download stopped: common/data/gameconfig.xml: Not a directory.") }
            }
            assertTrue(log().toString(), log().any { it.startsWith("Torrent: error (") })
        }
    }
}
