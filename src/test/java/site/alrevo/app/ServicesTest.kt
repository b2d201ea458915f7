package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.Servers
import site.alrevo.stubs.ServicesServer
import java.io.File

/** The network services with their stand-ins: statistics, update check, announcements, the free-app warning, Send log. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class ServicesTest {
    @Before
    fun start() {
        Servers.start(); Welcome.shown = true
        ServicesServer.stats.clear(); ServicesServer.logs.clear()
    }

    @After
    fun stop() = ServicesServer.defaults()

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(50) }
        error("waited for $what")
    }

    private fun queue() = JSONArray(File(RuntimeEnvironment.getApplication().filesDir, "stats-queue.json").readText())

    @Test
    fun appOpenIsSentWhenTheAppLeavesTheScreen() {
        Device().use { }
        waitFor("the stats") { ServicesServer.stats.isNotEmpty() }
        val batch = JSONObject(ServicesServer.stats.single())
        assertEquals(Analytics.installID, batch.getString("id"))
        assertEquals("android", batch.getJSONObject("common").getString("platform"))
        assertEquals("app_open", batch.getJSONArray("events").getJSONObject(0).getString("e"))
        // A 200 drops the sent batch from the queue.
        waitFor("the queue") { queue().length() == 0 }
    }
}
