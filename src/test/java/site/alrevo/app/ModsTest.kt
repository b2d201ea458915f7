/*
 * Drives the running app on a fixed-size screen and checks what it shows and the files it changes.
 * It covers the home cards leading to Mods & patches and Self Radio, installing mods from the
 * picker and from packed files in the Mods folder, switching and removing them, and putting a
 * script mod's keys on screen or remapping them. It also covers downloading and removing an
 * official patch, and adding, ordering and removing Self Radio songs. Each test builds its files,
 * then taps by visible text through a Device that is closed afterwards; waitFor polls until a
 * named condition holds.
 */
package site.alrevo.app

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import site.alrevo.stubs.Servers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Mods & patches and Self Radio through the running app, with files the test makes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w844dp-h1400dp-xhdpi")
class ModsTest {
    @Before
    fun start() { Welcome.shown = true }

    /**
     * Every text must be on screen; a failure message lists what was shown.
     */
    private fun Device.shows(vararg texts: String) = texts().let { shown -> assertTrue(shown.toString(), texts.all { it in shown }) }

    /** Settings on [category], then [page] in it. */
    private fun settings(category: String, vararg page: String, test: (Device) -> Unit) = Device().use { device ->
        device.tap("SETTINGS")
        device.tap(category)
        page.forEach(device::tap)
        test(device)
    }

    private fun zip(file: File, vararg entries: String) = file.apply {
        parentFile?.mkdirs()
        // Each entry's content is its own name, which the install check at 469 reads back.
        ZipOutputStream(outputStream()).use { out -> entries.forEach { out.putNextEntry(ZipEntry(it)); out.write(it.toByteArray()) } }
    }

    /** A 64-bit script module whose code checks [key] through its imported GetAsyncKeyState. */
    private fun scriptModule(key: Int): ByteArray {
        // A 0x600-byte little-endian buffer with fixed offsets; only key varies, written into the
        // code at 0x201, and the scan later shows it (0x75 appears as F6).
        val b = ByteBuffer.allocate(0x600).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(0, 0x5a4d).putInt(0x3c, 0x40).putInt(0x40, 0x4550).putShort(0x46, 2).putShort(0x54, 240)
        b.putShort(0x58, 0x20b).putInt(0x58 + 120, 0x2000)
        for ((at, va, raw, flags) in listOf(listOf(0x148, 0x1000, 0x200, 0x60000020), listOf(0x170, 0x2000, 0x400, 0x40000040)))
            b.putInt(at + 8, 0x200).putInt(at + 12, va).putInt(at + 16, 0x200).putInt(at + 20, raw).putInt(at + 36, flags)
        // mov ecx, key; call [rip + the import slot at 0x2040]
        b.put(0x200, 0xb9.toByte()).putInt(0x201, key).put(0x205, 0xff.toByte()).put(0x206, 0x15).putInt(0x207, 0x2040 - 0x100b)
        b.putInt(0x400, 0x2030).putInt(0x40c, 0x2050).putInt(0x410, 0x2040).putLong(0x430, 0x2060).putLong(0x440, 0x2060)
        b.position(0x450); b.put("user32.dll".toByteArray())
        b.position(0x462); b.put("GetAsyncKeyState".toByteArray())
        return b.array()
    }

    @Test
    fun homeCardsAndCategoriesOpenModsAndSelfRadio() {
        File(Paths.mods, "Car/car.yft").apply { parentFile?.mkdirs() }.writeText("car")
        // One mod and one song, so the summaries read "1 mods on." and "1 songs.".
        File(Paths.selfRadio, "a.mp3").apply { parentFile?.mkdirs() }.writeText("song")
        Device().use { device ->
            device.tap("MODS & PATCHES")
            assertTrue(device.texts().toString(), device.texts().any { it.endsWith(" 1 mods on.") })
            device.tap("OPEN MODS")
            device.shows("MODS & PATCHES", "Mods", "1 mods on", "Official patches")
            // The Mods page links across to Self Radio, and the Self Radio page links back.
            device.tap("Self Radio")
            device.shows("SELF RADIO", "Add songs…")
            device.tap("BACK")
            device.tap("SELF RADIO")
            assertTrue(device.texts().toString(), device.texts().any { it.endsWith(" 1 songs.") })
            device.tap("OPEN SELF RADIO")
            device.shows("Add songs…", "Play order")
            device.tap("Mods & patches")
            device.shows("Mods", "Official patches")
        }
    }

    @Test
    fun modsInstallFromThePickerAndTheFolderSwitchOffAndOnAndGo() {
        zip(File(Paths.mods, "car.zip"), "carmod")
        settings("Mods & patches", "Mods") { device ->
            device.shows("No mods installed yet", "STILL PACKED IN THE MODS FOLDER", "car.zip")
            device.tap("Install a mod…")
            device.pick(listOf(zip(File(device.activity.filesDir, "mymod.zip"), "MyMod/myscript", "MyMod/readme.txt")))
            device.waitFor("the plan") { "Install \"m y m o d\"?" in texts() }
            // The plan lists what is installed and what is skipped with its reason.
            device.shows("• myscript → OpenIV package\n\nNot installed:\n• readme.txt: not a game file")
            device.tap("INSTALL")
            // The file lands under the shown name "m y m o d" without its MyMod folder level.
            assertEquals("MyMod/myscript", File(Paths.mods, "m y m o d/myscript").readText())
            device.shows("m y m o d", "1 files", "On")
            device.tap("m y m o d")
            // Tapping the row switches the mod off by renaming its folder with ".off".
            assertTrue(File(Paths.mods, "m y m o d.off/myscript").exists())
            device.shows("Off")
            device.tap("Off")
            device.shows("On")
            device.hold("m y m o d")
            device.shows("Remove?")
            device.tap("REMOVE")
            // A long press leads to the remove prompt, and confirming deletes the folder.
            assertFalse(File(Paths.mods, "m y m o d").exists())
            device.tap("car.zip")
            device.waitFor("the packed mod's plan") { "Install \"c a r\"?" in texts() }
            device.tap("INSTALL")
            device.shows("c a r")
            // Tapping the packed zip installs it like a picked one.
            assertTrue(File(Paths.mods, "c a r/carmod").exists())
            device.tap("Show the Mods folder in Files")
            val folder = shadowOf(device.activity).nextStartedActivity
            // Opens the Files app at a folder.
            assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, folder.type)
            device.tap("Mods guide")
            assertEquals("https://modsite.example/mods/", shadowOf(device.activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun aScriptModsKeysGoOnScreenAndArePressedWithAnother() {
        // The module checks 0x75, which the keys page shows as F6; the ini names Menu = F4.
        File(Paths.mods, "Trainer/Trainer.asi").apply { parentFile?.mkdirs() }.writeBytes(scriptModule(0x75))
        File(Paths.mods, "Trainer/Trainer.ini").writeText("[Keys]\nMenu = F4\n")
        settings("Mods & patches", "Mods", "Trainer") { device ->
            // Each return to the keys page reads the mod again.
            val scanned = { device.waitFor("the scan") { "F6" in texts() } }
            scanned()
            device.shows("FROM ITS SETTINGS", "Menu", "F4", "FOUND IN ITS CODE")
            device.tap("Menu")
            device.tap("Put on screen…")
            device.tap("In any vehicle")
            device.tap("Favourite")
            device.tap("Add")
            // The button keeps the mod, F4 as 0x73, "star" from Favourite, the setting's label and
            // the vehicle rule.
            assertEquals(listOf(ModButton("Trainer", listOf(0x73), "star", "Menu", ModButton.Show.VEHICLE)), ModButton.all)
            scanned()
            device.shows("on screen in vehicles")
            device.tap("Menu")
            device.tap("Remove from screen")
            assertEquals(emptyList<ModButton>(), ModButton.all)
            scanned()
            device.tap("Menu")
            device.tap("Press F4 with another key…")
            device.reveal("G")
            device.tap("G")
            // F4 is now pressed by G (0x47).
            assertEquals(0x47, ModKeyRemap.key("Trainer", 0x73))
            device.shows("Change the key that presses F4…")
        }
    }

    @Test
    fun anOfficialPatchDownloadsOnceChosenAndAllowedOverMobileDataAndIsRemoved() {
        Servers.start()
        for ((path, size) in GameFiles.entries(GameFiles.bundledManifest!!))
            // Game files are present, so the patch doesn't wait for the game.
            File(GameInstall.installFolder, "data/$path").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(size.toInt()))
        val installed = File(Paths.documents, "Patches/extra-content/update/x64/dlcpacks/extra/dlc.rpf")
        settings("Game files") { device ->
            // The page reads the catalog, and the patches it offers are synced.
            device.waitFor("the catalog") { PatchManager.state("extra-content") != null }
            device.tap("Mods & patches")
            device.tap("Official patches")
            device.shows("Extra content", "4.3 kB · Not downloaded")
            device.tap("Download")
            // The download first waits for Wi-Fi and runs only once mobile data is allowed.
            device.waitFor("the network") { "4.3 kB · Waiting for Wi-Fi" in texts() }
            device.tap("Download over mobile data")
            device.waitFor("the download") { "4.3 kB · Installed" in texts() }
            assertEquals(4096, installed.length())
            device.tap("Remove")
            device.tap("REMOVE")
            device.waitFor("the removal") { "4.3 kB · Not downloaded" in texts() }
            // Removal deletes the installed file.
            assertFalse(installed.exists())
        }
    }

    @Test
    fun selfRadioAddsSongsUnderFreeNamesListsThemAndRemovesOne() = settings("Self Radio") { device ->
        val song = File(device.activity.filesDir, "song.mp3").apply { writeText("song") }
        ShadowMediaMetadataRetriever.addMetadata(File(Paths.selfRadio, "song.mp3").path, MediaMetadataRetriever.METADATA_KEY_TITLE, "First")
        // Metadata applies only to the first copy's path: 215,300 ms shows as 3:35.
        ShadowMediaMetadataRetriever.addMetadata(File(Paths.selfRadio, "song.mp3").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "215300")
        // The second copy of the same file is saved as "song 2.mp3" and has no metadata, so it
        // shows its name and 0:00.
        repeat(2) {
            device.tap("Add songs…")
            device.pick(listOf(song))
        }
        device.waitFor("the songs") { "First" in texts() }
        device.shows("2 SONGS · 3:35", "3:35", "song 2", "0:00")
        assertTrue(device.texts().any { it.startsWith("The game shows Self Radio once there are at least 3 songs.") })
        device.tap("Play order")
        device.tap("In order")
        // "In order" is stored as mode 1.
        assertEquals(1, GameSettings.selfRadioMode)
        device.hold("First")
        device.shows("song.mp3")
        device.tap("REMOVE")
        device.waitFor("the list") { "First" !in texts() && "song 2" in texts() }
        // Only the copy without metadata is left.
        assertEquals(listOf("song 2.mp3"), SelfRadioStore.files().map { it.name })
    }
}
