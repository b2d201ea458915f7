package site.alrevo.app

import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.CatalogServer
import site.alrevo.stubs.FileHost
import site.alrevo.stubs.Servers
import java.io.File

/** The Game files page with the stand-in servers: each way of getting the files ends ready. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen shows the whole page, so no row sits at the list's lower edge, where a press
// (which shows the row's note under the list) moves it away from the finger.
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class GameFilesTest {
    @Before
    fun start() { Servers.start(); Welcome.shown = true }

    /** Runs the looper while the background work goes on, until [done]. */
    private fun Device.waitFor(what: String, done: Device.() -> Boolean) {
        repeat(300) { if (done()) return; Thread.sleep(50); settle(100) }
        error("waited for $what: ${texts()}")
    }

    private fun Device.ready() = waitFor("ready") { "READY TO PLAY" in texts() }

    private fun installed() = GameFiles.entries(GameFiles.bundledManifest!!).all { (path, size) ->
        File(GameInstall.installFolder, "data/$path").length() == size
    }

    private fun <T> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun homeLineOpensThePageAndDropdrivePageDownloadInstallsTheGame() = Device().use { device ->
        device.waitFor("the folder check") { "No game files yet · Game files" in texts() }
        device.tap("No game files yet · Game files")
        device.waitFor("the check") { "NO GAME FILES YET" in texts() }
        device.tap("Download from Dropdrive")
        // The page is a web page: it opens in the app's browser, whose download goes to the install.
        device.waitFor("the browser") { find(activity.window.decorView, WebView::class.java) != null }
        val web = find(device.activity.window.decorView, WebView::class.java)!!
        assertEquals("https://dropdrive.rip/d/tzPNTqNb", shadowOf(web).lastLoadedUrl)
        shadowOf(web).downloadListener.onDownloadStart("https://dropdrive.rip/h/tzPNTqNb", "agent", "", "application/zip", 0)
        device.ready()
        assertTrue(installed())
        assertTrue(CatalogServer.reports.last(), "\"source\":\"dropdrive\"" in CatalogServer.reports.last())
        device.press(android.view.KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(device.texts().toString(), device.texts().any { it.startsWith("Ready to play") })
    }
}
