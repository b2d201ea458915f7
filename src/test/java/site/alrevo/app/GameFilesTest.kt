/*
 * Drives the Game files page end to end against local test servers: downloading through the in-app
 * browser, going on to a mirror when the primary source fails, continuing a cancelled download,
 * pasted links, a split archive on the phone, damaged files, a chosen folder, the guide and the
 * catalog fetch. Each test starts the servers and marks the welcome shown. The install keeps
 * running after the activity closes, so @After clears the injected failures and throttles, cancels
 * the install, waits until it has stopped and acknowledges it. Success is judged by installed(),
 * which checks every manifest file by size under the install folder. Tests also check the source
 * named in the last report the catalog server received.
 */
package site.alrevo.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import site.alrevo.stubs.CatalogServer
import site.alrevo.stubs.FileHost
import site.alrevo.stubs.GameArchive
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

    /** The install outlives the activity: none is left running or unacknowledged for the next test. */
    @After
    fun stop() {
        // Failures and throttles are maps keyed by URL or file name and shared by all tests, so
        // they are emptied before the next test.
        FileHost.failures.clear(); FileHost.slow.clear()
        GameInstall.cancel()
        // cancel only asks the install to stop; the loop polls every 50 ms until it has, so
        // acknowledge never meets a running install.
        while (GameInstall.isRunning) Thread.sleep(50)
        GameInstall.acknowledge()
    }

    private fun Device.ready() = waitFor("ready") { "READY TO PLAY" in texts() }

    /** Settings, then its Game files category, once the folder check is done. */
    private fun Device.openFiles() {
        tap("SETTINGS")
        tap("Game files")
        // A heading starting with CHECKING means the folder scan is still running, and taps made
        // before it ends would meet a different page state.
        waitFor("the check") { texts().none { it.startsWith("CHECKING") } }
    }

    /**
     * The mirror button appears only once the catalog has been read.
     */
    private fun Device.catalog() = waitFor("the catalog") { "Download from Mirror" in texts() }

    private val manifest = File("src/main/assets/manifest.json")

    /**
     * True only when every entry in the bundled manifest exists under data/ with exactly its
     * listed size; a missing file has length 0, so it fails unless its listed size is 0.
     */
    private fun installed() = GameFiles.entries(GameFiles.bundledManifest!!).all { (path, size) ->
        File(GameInstall.installFolder, "data/$path").length() == size
    }

    @Test
    fun homeLineOpensThePageAndDropdrivePageDownloadInstallsTheGame() = Device().use { device ->
        device.waitFor("the folder check") { "No game files yet · Game files" in texts() }
        device.tap("No game files yet · Game files")
        device.waitFor("the check") { "NO GAME FILES YET" in texts() }
        device.tap("Download from Dropdrive")
        // The page is a web page: it opens in the app's browser, whose download goes to the install.
        device.waitFor("the browser") { view(WebView::class.java) != null }
        val web = device.view(WebView::class.java)!!
        // The primary source opens at its page URL in the app's browser, not at the file's URL.
        assertEquals("https://dropdrive.rip/d/tzPNTqNb", shadowOf(web).lastLoadedUrl)
        // Links of the same site (by its registrable name) and links that look like files load in
        // place; a link to another site is sent out (it isn't a file).
        val client = shadowOf(web).webViewClient
        fun opens(url: String) = client.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // onPageStarted gives the browser example.co.uk as the current site; the co.uk suffix
        // makes the check compare the registrable name rather than just the last two labels.
        client.onPageStarted(web, "https://www.example.co.uk/get", null)
        // None of these three is sent out: another subdomain of the same site, then two links on
        // another site whose name or path looks like a file.
        assertFalse(opens("https://files.example.co.uk/page") || opens("https://other.example/pack.r01") || opens("https://other.example/get/download/7"))
        // other.co.uk shares only the public suffix with example.co.uk, so it counts as another
        // site and is handed to an outside app.
        assertTrue(opens("https://other.co.uk/page"))
        // The outside link leaves as an activity start whose data is that URL.
        device.waitFor("the browser outside") { shadowOf(activity).peekNextStartedActivity()?.dataString == "https://other.co.uk/page" }
        // A download started by the page reaches the install through the WebView's download
        // listener.
        shadowOf(web).downloadListener.onDownloadStart("https://dropdrive.rip/h/tzPNTqNb", "agent", "", "application/zip", 0)
        device.ready()
        assertTrue(installed())
        // The report's JSON must name the source; if it doesn't, the assertion message shows the
        // whole report.
        assertTrue(CatalogServer.reports.last(), "\"source\":\"dropdrive\"" in CatalogServer.reports.last())
        // After B, the Home line must begin with Ready to play.
        device.press(android.view.KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(device.texts().toString(), device.texts().any { it.startsWith("Ready to play") })
    }

    @Test
    fun failedPrimarySourceGoesOnToTheMirror() = Device().use { device ->
        FileHost.failures["https://dropdrive.rip/d/tzPNTqNb"] = 500
        device.openFiles()
        device.catalog()
        device.tap("Download from Dropdrive")
        device.ready()
        assertTrue(installed())
        assertTrue(CatalogServer.reports.last(), "\"source\":\"mirror\"" in CatalogServer.reports.last())
    }

    @Test
    fun failedDownloadCaughtByTheBrowserGoesOnToTheMirror() = Device().use { device ->
        FileHost.failures["https://dropdrive.rip/h/tzPNTqNb"] = 500
        device.openFiles()
        device.catalog()
        device.tap("Download from Dropdrive")
        device.waitFor("the browser") { view(WebView::class.java) != null }
        shadowOf(device.view(WebView::class.java)!!).downloadListener.onDownloadStart("https://dropdrive.rip/h/tzPNTqNb", "agent", "", "application/zip", 0)
        device.ready()
        assertTrue(CatalogServer.reports.last(), "\"source\":\"mirror\"" in CatalogServer.reports.last())
    }

    @Test
    fun cancelledDownloadContinuesWhereItStopped() = Device().use { device ->
        // A bigger archive, sent slowly, is cancelled after its game files and before its end.
        FileHost.files["big.zip"] = GameArchive.make(manifest, File("target/stubs/big.zip"), padding = 12_000_000)[0]
        // The throttle on big.zip keeps the download running long enough to cancel it after the
        // last game file lands.
        FileHost.slow["big.zip"] = 200_000
        device.openFiles()
        device.type("https://mirror.example/files/big.zip")
        device.tap("Continue")
        // The manifest's last entry is unpacked last, so once it exists every game file is out and
        // only the padding is still coming.
        val last = File(GameInstall.installFolder, "data/" + GameFiles.entries(manifest).last().first)
        device.waitFor("the game files") { last.exists() }
        device.tap("Cancel")
        // The stop is reported at 100% because all the game files are in, although the archive's
        // padding isn't.
        device.waitFor("the stop") { "THE DOWNLOAD STOPPED AT 100%" in texts() }
        // The throttle is lifted so the continued download ends quickly.
        FileHost.slow.clear()
        device.tap("Continue the download")
        device.ready()
        assertTrue(installed())
    }

    @Test
    fun pastedArchiveLinkInstallsAndABrokenOneShowsWhy() = Device().use { device ->
        FileHost.files["broken.zip"] = File("target/stubs/broken.zip").apply { writeBytes(File(FileHost.files["game.zip"]!!.path).readBytes().copyOf(100)) }
        device.openFiles()
        // A link without a scheme is accepted, and the cut archive then ends in the error heading.
        device.type("mirror.example/files/broken.zip")
        device.tap("Continue")
        device.waitFor("the error") { "COULDN'T GET THE GAME FILES" in texts() }
        // An ftp link is refused as soon as Continue is tapped, so the text is checked right after
        // the tap without waiting.
        device.type("ftp://mirror.example/files/game.zip")
        device.tap("Continue")
        assertTrue(device.texts().toString(), "THAT ISN'T A WEB LINK" in device.texts())
        device.type("mirror.example/files/game.zip")
        device.tap("Continue")
        device.ready()
        assertTrue(installed())
    }

    @Test
    fun archiveInPartsOnThePhoneIsUnpackedAndItsPartsDeleted() {
        // A game-sized zip (the scan counts archives over 300 MB) split in two under rar part
        // names, which the scan takes as one archive's parts; the unpacker reads what it finds.
        val parts = GameArchive.make(manifest, File(Paths.documents, "game"), parts = 2, padding = 700_000_000) { ".part$it.rar" }
        Device().use { device ->
            device.waitFor("the folder check") { "Found a game archive · game.part1.rar" in texts() }
            device.tap("Found a game archive · game.part1.rar")
            device.waitFor("the check") { "FOUND A GAME ARCHIVE" in texts() }
            // The button names the first part and its size as formatted by GameFiles.size.
            device.tap("Unpack game.part1.rar (${GameFiles.size(parts[0].length())})")
            device.ready()
            assertTrue(installed())
            // After unpacking, none of the parts is left on the phone.
            assertFalse(parts.any { it.exists() })
        }
    }

    @Test
    fun gameWithAProblemFilePlaysAnywayAndItsProblemsAreShared() {
        // Every manifest file is written at its size into the documents folder, except the first,
        // which is one byte short, so exactly one file is damaged.
        GameFiles.entries(manifest).forEachIndexed { i, (path, size) ->
            File(Paths.documents, "My game/$path").apply { parentFile.mkdirs() }.writeBytes(ByteArray(size.toInt() - if (i == 0) 1 else 0))
        }
        Device().use { device ->
            // Home's line tells what the page tells.
            device.waitFor("the folder check") { "Some game files are damaged · Game files" in texts() }
            device.tap("Some game files are damaged · Game files")
            device.waitFor("the check") { texts().none { it.startsWith("CHECKING") } }
            device.tap("Play anyway")
            // The row is tapped first, then the upper-case button it brings up.
            device.tap("PLAY ANYWAY")
            device.waitFor("the folder") { "READY, WITH 1 PROBLEM FILE" in texts() }
            device.tap("Show every problem")
            device.tap("Share")
            // Share starts a chooser, and its EXTRA_INTENT is the intent being shared, which must
            // carry plain text.
            val sent = shadowOf(device.activity).nextStartedActivity.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
            assertEquals("text/plain", sent.type)
        }
    }

    @Test
    fun chosenFolderIsUsedAndForgottenAgain() = Device().use { device ->
        val folder = File(android.os.Environment.getExternalStorageDirectory(), "Games/Copy")
        // A full copy of the game, zero-filled at the listed sizes, under Games/Copy in shared
        // storage.
        GameFiles.entries(manifest).forEach { (path, size) -> File(folder, path).apply { parentFile.mkdirs() }.writeBytes(ByteArray(size.toInt())) }
        device.openFiles()
        device.tap("Choose a folder…")
        device.tap("OK")
        // Without All files access, OK opens the system page for granting it.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(device.activity).nextStartedActivity.action)
        device.allFilesAccess(true)
        device.tap("Choose a folder…")
        // With access granted, the same button opens the folder picker, which is answered with the
        // tree URI of Games/Copy on primary storage.
        val picker = shadowOf(device.activity).nextStartedActivityForResult.intent
        shadowOf(device.activity).receiveResult(picker, android.app.Activity.RESULT_OK, android.content.Intent().setData(
            android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/Copy")))
        device.ready()
        // Dropping the chosen folder sends the page back to the app's own folder, which is empty
        // here.
        device.tap("Use the GTA V Port folder instead")
        device.waitFor("the app folder") { "NOTHING IN THIS APP'S FOLDER" in texts() }
    }

    @Test
    fun guideWalksItsStepsAndLooksAgain() = Device().use { device ->
        device.openFiles()
        device.tap("Show me how")
        assertTrue(device.texts().toString(), "STEP 1 OF 4" in device.texts())
        device.tap("NEXT")
        device.tap("Make the folder")
        // Make the folder reports where the folder was made, in a text starting with It's at.
        assertTrue(device.texts().toString(), device.texts().any { it.startsWith("It's at ") })
        device.tap("OK")
        device.tap("NEXT")
        device.tap("NEXT")
        // The shared folder is made now, and the app would look there with All files access.
        device.tap("Look for the game")
        // Without All files access, looking for the game ends by asking for that access.
        device.waitFor("the check") { "ALLOW ALL FILES ACCESS" in texts() }
    }

    @Test
    fun catalogIsReadFromTheServerOrFallsBack() {
        // The server's catalog lists two mirrors, in this order.
        assertEquals(listOf("mirror", "mirror2"), GameFileCatalog.fetch().mirrors.map { it.id })
        FileHost.failures["https://catalog.example/game-files.json"] = 500
        // On a 500 the fallback object itself is returned, not an equal copy, which assertSame
        // checks.
        assertSame(GameFileCatalog.fallback, GameFileCatalog.fetch())
    }
}
