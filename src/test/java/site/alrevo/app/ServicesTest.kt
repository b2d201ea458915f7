/*
 * Tests the network features against ServicesServer, whose routes are keyed by method plus host
 * and path. Its status and bodies maps script each answer, and its stats and logs lists record
 * what the app posted. @Before clears those records and, through reflection, empties Analytics'
 * private pending list; @After restores the server's default answers. Some tests go through the
 * screen, and the rest call UpdateCheck, Announcements, ScamWarning and LogUploader directly.
 */
package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.Servers
import site.alrevo.stubs.ServicesServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The network services with their stand-ins: statistics, update check, announcements, the free-app warning, Send log. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class ServicesTest {
    @Before
    fun start() {
        Servers.start(); Welcome.shown = true
        ServicesServer.stats.clear(); ServicesServer.logs.clear()
        // Analytics lives on between the tests of this class: each starts with an empty queue.
        Analytics::class.java.getDeclaredField("pending").apply { isAccessible = true }.set(null, mutableListOf<JSONObject>())
    }

    @After
    fun stop() = ServicesServer.defaults()

    /**
     * Polls up to 200 times at 50 ms, so it gives up after about 10 seconds and fails with the
     * name of what it awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(50) }
        error("waited for $what")
    }

    /** Runs the looper while the background work goes on, until [done]. */
    private fun Device.waitFor(what: String, done: Device.() -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(50); settle(100) }
        error("waited for $what: ${texts()}")
    }

    private val stats = "POST portal.example/api/stats"

    /**
     * Parses the queue file afresh on each call and throws if the file is absent.
     */
    private fun queue() = JSONArray(File(RuntimeEnvironment.getApplication().filesDir, "stats-queue.json").readText())

    @Test
    fun appOpenIsSentWhenTheAppLeavesTheScreen() {
        // Opening and closing a Device with nothing in between is enough to send app_open.
        Device().use { }
        waitFor("the stats") { ServicesServer.stats.isNotEmpty() }
        val batch = JSONObject(ServicesServer.stats.single())
        assertEquals(Analytics.installID, batch.getString("id"))
        assertEquals("android", batch.getJSONObject("common").getString("platform"))
        assertEquals("app_open", batch.getJSONArray("events").getJSONObject(0).getString("e"))
        // A 200 drops the sent batch from the queue.
        waitFor("the queue") { queue().length() == 0 }
    }

    @Test
    fun queueKeepsTheNewest500AndOnlyA200Or400DropsTheSentBatch() {
        // A 503 makes every stats send fail, so nothing leaves the queue.
        ServicesServer.status[stats] = 503
        Device().use { }
        // With app_open, 601 events exist. Keeping the newest 500 leaves n = 100 to 599 and drops
        // app_open, the oldest.
        repeat(600) { Analytics.track("test", mapOf("n" to it)) }
        Analytics.flushSoon()
        // The send of the app leaving the screen and this one: both kept for a retry.
        waitFor("two sends") { ServicesServer.stats.size >= 2 }
        val events = JSONObject(ServicesServer.stats.last()).getJSONArray("events")
        // A send carries 50 events, taken from the head of the queue, which holds the oldest
        // events kept.
        assertEquals(50, events.length())
        assertEquals(500, queue().length())
        assertEquals(100, queue().getJSONObject(0).getJSONObject("p").getInt("n"))
        assertEquals(events.getJSONObject(0).toString(), queue().getJSONObject(0).toString())
        ServicesServer.status[stats] = 400
        Analytics.flushSoon()
        // The 400 drops the 50 sent events, so 500 becomes 450.
        waitFor("the 400") { queue().length() == 450 }
    }

    @Test
    fun freeAppWarningThenNewerReleaseOfferedOnce() {
        val zone = TimeZone.getDefault()
        // Bangkok's zone makes the warning due. The default zone is JVM-wide, so the old one is
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        ServicesServer.bodies["GET updates.example/latest.json"] = """{"android": {"version": "0.2.0", "post": "https://updates.example/post/2"}}"""
        try {
            Device().use { device ->
                device.waitFor("the warning") { ScamWarning.TITLE in texts() }
                // The update notice comes only after the warning is dismissed, and the warning is
                // counted once.
                device.tap("OK")
                device.waitFor("the update") { "Update available" in texts() }
                assertEquals(1, ScamWarning.shows)
                device.tap("WHAT'S NEW")
                assertEquals("https://updates.example/post/2", shadowOf(device.activity).nextStartedActivity.dataString)
            }
        } finally {
            TimeZone.setDefault(zone)
        }
        // Once per version: the next start is told nothing.
        val said = mutableListOf<String>()
        assertNull(UpdateCheck.check { said += it })
        assertTrue(said.single(), "already told" in said.single())
    }

    @Test
    fun updateCheckBranches() {
        val latest = "GET updates.example/latest.json"
        // Sets the status and body of the latest.json route, then returns check's version-and-link
        // pair or null.
        fun check(status: Int, body: String): Pair<String, String>? {
            ServicesServer.status[latest] = status; ServicesServer.bodies[latest] = body
            return UpdateCheck.check {}
        }
        // An error status, a body without an android entry and a version not newer than the app's
        // own all give null. 0.1.0 falls in the last case, while 0.2.0 and 0.10.0 count as newer.
        assertNull(check(500, "{}"))
        assertNull(check(200, "{}"))
        assertNull(check(200, """{"android": {"version": "0.1.0"}}"""))
        // A post without a host gives the channel's link.
        assertEquals("0.10.0" to "https://t.me/examplechannel/786", check(200, """{"android": {"version": "0.10.0", "post": "/post"}}"""))
        // Parts compare as numbers, so 10 beats 9, and 1.0 does not count as newer than 1.0.0.
        assertTrue(UpdateCheck.isNewer("1.10", "1.9"))
        assertFalse(UpdateCheck.isNewer("1.0", "1.0.0"))
    }

    @Test
    fun announcementActionOpensGameFilesAndIsNotShownAgain() {
        // The item without a body is not among the skipped ones at the end, so it never reaches
        // pick.
        ServicesServer.bodies["GET portal.example/announcements.json"] = """{"announcements": [
            {"id": "old", "title": "Old news", "body": "b", "until": "2000-01-01"},
            {"id": "broken", "title": "No body"},
            {"id": "files", "title": "A new mirror", "body": "Faster downloads", "action": "openGameFiles"}]}"""
        Device().use { device ->
            device.waitFor("the announcement") { "A new mirror" in texts() }
            device.tap("GAME FILES")
            // The page heading depends on whether the file check has finished, so either start is
            // accepted.
            device.waitFor("the page") { texts().any { it.startsWith("NO GAME FILES YET") || it.startsWith("CHECKING") } }
        }
        // Taking the action counts one show, and pick then skips the item as acted on.
        assertEquals(1, Announcements.shows("files"))
        val (item, skipped) = Announcements.pick(Announcements.fetch()!!, "0.1.0")
        assertNull(item)
        assertEquals(listOf("old (ended 2000-01-01)", "files (action taken)"), skipped)
    }

    @Test
    fun pickSkipsInItsOrder() {
        // Each item fails one or more checks. The reasons given show the order: the show count
        // comes before the version, and the minimum version before the end date.
        fun a(json: String) = Announcement.parse(JSONObject(json))
        // Two shows reach seen's limit of 2, and that is reported rather than its minimum version
        // of 9.0.
        Announcements.countShow("seen"); Announcements.countShow("seen")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-05-01")!!
        val list = listOf(
            a("""{"id": "seen", "title": "t", "body": "b", "times": 2, "minAppVersion": "9.0"}"""),
            a("""{"id": "new", "title": "t", "body": "b", "minAppVersion": "0.2", "until": "2000-01-01"}"""),
            a("""{"id": "old", "title": "t", "body": "b", "maxAppVersion": "0.0.9"}"""),
            a("""{"id": "link", "title": "t", "body": "b", "action": "openURL", "until": "2026-05-01"}"""),
            a("""{"id": "odd", "title": "t", "body": "b", "action": "dance", "times": "x"}"""),
            a("""{"id": "ok", "title": "t", "body": "b", "action": "openPatches"}"""),
        )
        // An unknown action becomes null. A times value that is not a number is already reached by
        // 0 shows, so odd is skipped, and ok is the first item to pass every check.
        val (item, skipped) = Announcements.pick(list, "0.1.0", today)
        assertEquals("ok", item!!.id)
        assertEquals(listOf("seen (shown 2 times)", "new (for v0.2 and later)", "old (for up to v0.0.9)",
            "link (openURL without a url)", "odd (shown 0 times)"), skipped)
        assertNull(list[4].action)
    }

    @Test
    fun freeAppWarningWhere() {
        // The zone alone does not decide: Tokyo is not counted while Moscow is, and Berlin counts
        // only with "in" as the second argument.
        assertTrue(ScamWarning.isInAsia("Asia/Bangkok", null))
        assertFalse(ScamWarning.isInAsia("Asia/Tokyo", null))
        assertTrue(ScamWarning.isInAsia("Europe/Moscow", null))
        assertTrue(ScamWarning.isInAsia("Europe/Berlin", "in"))
        assertFalse(ScamWarning.isInAsia("Europe/Berlin", null))
        // Two shows use up the warning unless forced is set. forced is set back to false at the
        // end so later tests start without it.
        repeat(2) { ScamWarning.countShow() }
        ScamWarning.forced = false
        assertFalse(ScamWarning.shouldShow)
        ScamWarning.forced = true
        assertTrue(ScamWarning.shouldShow)
        ScamWarning.forced = false
    }

    @Test
    fun sendLogPostsTheLogsAndShowsTheReference() {
        // A run log and a stopped run's file are present for the upload to carry.
        File(Paths.documents, "native-port.log").apply { parentFile?.mkdirs() }.writeText("engine said hello")
        val stopped = File(Paths.documents, RunEnd.stoppedName).apply { writeText("stopped run") }
        Device().use { device ->
            device.tap("SETTINGS")
            device.tap("This device")
            // The typed note travels URL-encoded in an X-note header, and each log in the upload
            // is headed by its own section line.
            device.tapRow("Send log to the developer")
            device.type("it froze")
            device.tap("Send")
            device.waitFor("the result") { "Log sent, thank you!" in texts() }
            assertTrue("Reference: LOG-1. Mention it if you also ask for help in the community." in device.texts())
        }
        val upload = ServicesServer.logs.single()
        assertTrue(upload, "X-note: it%20froze" in upload && "===== THIS RUN (native-port.log) =====\nengine said hello\n" in upload)
        // A sent log clears the stopped run's.
        assertFalse(stopped.exists())
    }

    @Test
    fun sendLogTrimsToItsBudgetAndShowsTheServersError() {
        ServicesServer.status["POST logs.example/api/log"] = 413
        ServicesServer.bodies["POST logs.example/api/log"] = """{"error": "Too big"}"""
        File(Paths.documents, RunEnd.diagnosticsName).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(100_000) { 'd'.code.toByte() })
        // Two run logs share 3_600_000 bytes without a save.
        File(Paths.documents, "native-port.log").writeBytes(ByteArray(2_000_000) { 'r'.code.toByte() })
        File(Paths.documents, "native-port-previous.log").writeBytes(ByteArray(2_000_000) { 'p'.code.toByte() })
        val result = LogUploader.send(RuntimeEnvironment.getApplication(), "", false)
        // The server's error text from the 413 becomes the second part of the result.
        assertEquals("Couldn't send the log" to "Too big", result)
        val upload = ServicesServer.logs.single()
        assertTrue("… 34464 bytes cut …" in upload)
        // Each 2_000_000-byte run log keeps its 1_800_000-byte half of the shared budget, so
        // 200000 bytes are cut from each; the diagnostics file is cut as well.
        assertEquals(2, upload.split("… 200000 bytes cut …").size - 1)
        // Unlike a successful send, which removes the stopped run's file, a failed send leaves the
        // diagnostics file in place.
        assertTrue(File(Paths.documents, RunEnd.diagnosticsName).exists())
        val small = ByteArray(10)
        // Within budget, trimmed returns the very same array, not a copy.
        assertSame(small, LogUploader.trimmed(small))
    }
}
