/*
 * Unit tests for the rules behind the mods pages. They cover mod buttons and per-mod key remaps
 * stored in GameSettings.defaults, naming, ranking and typing keys, and reading key settings from
 * a mod's ini. They also cover listing names inside RPF packs, ModGuard's record of starts that
 * stopped, mod switches deferred while the game runs, official patch states, and resumed patch
 * downloads. Tests share singletons and the files under Paths.mods, Paths.cache and
 * Paths.documents. The download test starts the stub servers and polls patch states, because
 * downloads run in the background.
 */
package site.alrevo.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import site.alrevo.stubs.FileHost
import site.alrevo.stubs.PatchArchive
import site.alrevo.stubs.Servers
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** The rules under the mods, mod keys, official patches and Self Radio pages. */
@RunWith(RobolectricTestRunner::class)
class ModsRulesTest {
    /**
     * Creates parent folders, writes the text (default "x") and returns the file.
     */
    private fun write(path: String, text: String = "x") = File(Paths.mods, path).apply { parentFile?.mkdirs(); writeText(text) }

    // ---- Mod buttons and key remaps ----

    @Test
    fun modButtonsAreKeptByModAndKeysInOrder() {
        val button = ModButton("a", listOf(1, 2), "", "A", ModButton.Show.ALWAYS)
        var heard = emptyList<ModButton>()
        // The listener copies the list at each change, so the later check shows that every save
        // notified it.
        ModButton.changed.add { heard = ModButton.all }
        ModButton.save(button)
        // Keys in another order make a different id ("a|2+1"), so this is a second button.
        ModButton.save(button.copy(keys = listOf(2, 1)))
        // Same mod and keys as the first, so it replaces that button's fields and keeps its place
        // at index 0.
        ModButton.save(button.copy(label = "again", symbol = "wrench", show = ModButton.Show.MODEL, model = 7, modelName = "Car"))
        assertEquals(listOf("a|1+2" to "again", "a|2+1" to "A"), ModButton.all.map { it.id to it.label })
        assertEquals(ModButton.all, heard)
        // The "wrench" symbol gives the icon text ⚒.
        assertEquals("text:⚒", ModButton.all[0].icon)
        assertEquals("without a symbol, its last key", "text:A", ModButton("m", listOf(0x11, 0x41), "", "", ModButton.Show.ALWAYS).icon)
        ModButton.remove(button)
        assertEquals(listOf("a|2+1"), ModButton.all.map { it.id })
        // An unknown show value is read as ALWAYS.
        GameSettings.defaults["modButtons"] = "[{\"mod\":\"m\",\"keys\":[65],\"show\":\"sometimes\"}]"
        assertEquals(ModButton.Show.ALWAYS, ModButton.all.single().show)
        // An entry with no mod is dropped.
        GameSettings.defaults["modButtons"] = "[{\"keys\":[65]}]"
        assertEquals(emptyList<ModButton>(), ModButton.all)
        // Listeners are global, so they are cleared to keep other tests from calling this one.
        ModButton.changed.clear()
    }

    @Test
    fun keyRemapsDropTheKeyItselfAndEmptyMods() {
        Engine.load()
        ModKeyRemap.set("m", 0x73, 0x47)
        ModKeyRemap.set("m", 0x74, 0x74)
        // The remap is stored under the mod with the key in decimal (0x73 is 115, 0x47 is 71); a
        // key remapped to itself is not stored.
        assertEquals("{\"m\":{\"115\":71}}", GameSettings.defaults.string("modKeyRemaps"))
        // A key with no remap presses itself.
        assertEquals(listOf(0x47, 0x74), listOf(ModKeyRemap.pressed("m", 0x73), ModKeyRemap.pressed("m", 0x74)))
        ModKeyRemap.set("m", 0x73, null)
        // Clearing the mod's only remap drops the mod too.
        assertEquals("{}", GameSettings.defaults.string("modKeyRemaps"))
        // A stored key that isn't a decimal number is not read, and a mod left with no entries is
        // omitted.
        GameSettings.defaults["modKeyRemaps"] = "{\"m\":{\"F4\":71}}"
        assertEquals(emptyMap<String, Map<Int, Int>>(), ModKeyRemap.getAll())
    }

    // ---- Mod keys ----

    @Test
    fun modKeysAreNamedRankedAndTyped() {
        val keys = listOf(0x70, 0x87, 0x60, 0x6a, 0x41, 0x37, 0x25, 0x08, 0xa1, 0xa2, 0xdc, 0x07)
        // 0x07 has no name.
        assertEquals(listOf("F1", "F24", "Num 0", "Num *", "A", "7", "←", "⌫", "R Shift", "Ctrl", "\\", null), keys.map { ModKeysState.name(it) })
        // Each key's rank is its position here, so F1 (0x70) ranks 0, Num 0 (0x60) ranks 1 and A
        // (0x41) ranks 5.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 7), listOf(0x70, 0x60, 0x2e, 0x20, 0x10, 0x41, 0x30, 0xba).map(ModKeysState::rank))
        // Lowercase letters type their uppercase key; '-' and '_' share 0xbd; '!' types nothing.
        assertEquals(listOf(0x41, 0x39, 0x20, 0xbd, 0xbd, 0xbe, null), "a9 -_.!".map(ModKeysState::typedKey))
    }

    @Test
    fun refreshWithNoKeysReportedLeavesTheTrayInactive() {
        Engine.load()
        val state = ModKeysState()
        var changed = false
        state.activeChanged = { changed = true }
        state.refresh()
        // With no keys reported, no flag is set and activeChanged never runs; the delete key stays
        // 0x2e.
        assertFalse(state.active || changed || state.dpadShown || state.typing)
        assertEquals(emptyList<Int>() to 0x2e, state.menuChips to state.deleteKey)
    }

    @Test
    fun settingsNameKeysInTheirFormsUnderAKeyName() {
        // The hex, VK_ and NUMPAD forms all parse; "fast" isn't a key and the ';' line is a
        // comment. Colour=F2 is left out while Hotkey=NUMPAD5 is kept, so the setting's name
        // decides, not only the value.
        write("Tool/Tool.ini", "[Keys]\nMenu = Ctrl+0x4E\nBack=VK_F5\nSpeed = fast\n; Note = F1\n[Other]\nHotkey=NUMPAD5\nColour=F2\n")
        val scan = ModKeys.scan(File(Paths.mods, "Tool"))
        assertEquals(listOf("Menu" to listOf(0x11, 0x4e), "Back" to listOf(0x74), "Hotkey" to listOf(0x65)), scan.bindings.map { it.setting to it.keys })
        // Key names are joined with '+'.
        assertEquals("Ctrl+N", ModKeys.name(scan.bindings[0].keys))
        assertFalse(scan.everyKey)
    }

    // ---- Mod files behind a stop, the start guard, switching while the game runs ----

    /** An RPF7 header and directory: (name, flags1) entries, the first one the root. */
    private fun pack(encryption: Int, vararg entries: Pair<String, Int>): ByteArray {
        // All names, each NUL-terminated, in one block after the entries.
        val names = entries.joinToString("") { it.first + "\u0000" }.toByteArray()
        // A 16-byte header, 16 bytes per entry, then the names; the header holds the magic, entry
        // count, names length and encryption value.
        val b = ByteBuffer.allocate(16 + entries.size * 16 + names.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x52504637).putInt(entries.size).putInt(names.size).putInt(encryption)
        var at = 0
        // Each entry holds its name's offset in the block, flags1 and eight zero bytes.
        for ((name, flags1) in entries) { b.putInt(at).putInt(flags1).putLong(0); at += name.length + 1 }
        return b.put(names).array()
    }

    @Test
    fun packNamesIncludeNestedPacksButNotEncryptedOnes() {
        // The outer pack is padded to 512 bytes and a second pack with another encryption value is
        // appended; the names of both are listed, each root as an empty string.
        val outer = pack(0, "" to 0x7fffff00, "inner.rpf" to 0x100).copyOf(512) + pack(0x4e45504f, "" to 0x7fffff00, "car.yft" to Int.MIN_VALUE)
        val file = File(Paths.cache, "mod.rpf").apply { writeBytes(outer) }
        assertEquals(listOf("", "inner.rpf", "", "car.yft"), RandomAccessFile(file, "r").use { ModFiles.rpfNames(it, 0, 0) })
        file.writeBytes(pack(0x0ffffff9, "" to 0x7fffff00, "car.yft" to Int.MIN_VALUE))
        // With this encryption value the pack yields no names at all.
        assertEquals(emptyList<String>(), RandomAccessFile(file, "r").use { ModFiles.rpfNames(it, 0, 0) })
    }

    @Test
    fun aStartWithModsThatStopsIsReportedOnceAndWithoutModsNotAtAll() {
        write("Off.off/a.asi")
        write("README.txt")
        // Neither a folder ending in ".off" nor a loose file counts as a mod that is on.
        assertFalse(ModGuard.anyModsOn)
        write("On/b.asi")
        assertTrue(ModGuard.anyModsOn)
        // starting() returns whether this start runs without mods; here mods stay on.
        assertFalse(ModGuard.starting())
        ModGuard.stoppedWhileStarting()
        // The first query reports the stop, and the next returns false, so it is reported once.
        assertTrue(ModGuard.previousStartFailedWithMods(false))
        assertFalse(ModGuard.previousStartFailedWithMods(true))
        ModGuard.starting()
        // A start with no stop recorded after it is reported when asked with true.
        assertTrue("a start that never settled counts", ModGuard.previousStartFailedWithMods(true))
        ModGuard.withoutModsNextStart = true
        // The flag makes this start go without mods and is cleared by it, so a stop during it is
        // not reported.
        assertTrue(ModGuard.starting())
        assertFalse(ModGuard.withoutModsNextStart)
        ModGuard.stoppedWhileStarting()
        assertFalse(ModGuard.previousStartFailedWithMods(true))
    }

    @Test
    fun whileTheGameRunsSwitchesAndRemovalsWaitForItsStop() {
        write("A/a.asi")
        write("B.off/b.asi")
        // The test relies on installed() listing A before B.
        val (a, b) = ModStore.installed()
        ModInstaller.gameRunning = true
        try {
            ModInstaller.setEnabled(a, false)
            ModInstaller.setEnabled(b, true)
            // Pending maps a mod's name without ".off" to its action: "off" to switch off, "" to
            // switch on.
            assertEquals(mapOf("A" to "off", "B" to ""), ModInstaller.pending)
            ModInstaller.setEnabled(b, false)
            ModInstaller.remove(a)
            // Switching B back off cancels its entry; removing A replaces its "off".
            assertEquals(mapOf("A" to "remove"), ModInstaller.pending)
            // No folder was renamed or deleted while the game ran.
            assertEquals(listOf("A", "B.off"), Paths.mods.list()!!.sorted())
        } finally {
            ModInstaller.gameRunning = false
        }
        // Once the game has stopped the switch acts at once; applyPending then deletes A and
        // empties the list.
        ModInstaller.setEnabled(b, true)
        ModInstaller.applyPending()
        assertEquals(listOf("B"), Paths.mods.list()!!.toList())
        assertEquals(emptyMap<String, String>(), ModInstaller.pending)
    }

    @Test
    fun aDamagedArchiveIsRefusedAsDamaged() {
        Engine.load()
        val bad = File(Paths.cache, "bad.zip").apply { writeText("not a zip") }
        // Text that is not a zip is refused with the damaged-archive message.
        val error = assertThrows(ModInstaller.InstallError::class.java) { ModInstaller.unpack(bad, "bad.zip") }
        assertEquals("The archive is damaged or uses a format that isn't supported.", error.message)
    }

    // ---- Official patches ----

    private fun patch(id: String, version: String = "1", optIn: Boolean = false, files: List<OfficialPatch.PatchFile> = emptyList()) =
        OfficialPatch(id, id, version, optIn, files.sumOf { it.size }, null, null, null, files)

    /** The game's files in the app's folder, as an install leaves them, found as the app's start finds them. */
    private fun gameFiles() {
        ShadowEnvironment.addExternalDir("storage")
        for ((path, size) in GameFiles.entries(GameFiles.bundledManifest!!))
            // Zero-filled files at their listed sizes, under the install folder's data folder.
            File(GameInstall.installFolder, "data/$path").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(size.toInt()))
        GameFolder.look()
    }

    /**
     * Compares only the state's class name, without its fields.
     */
    private fun Map<String, PatchManager.State?>.names() = mapValues { it.value?.javaClass?.simpleName }

    @Test
    fun patchesSyncInTheirOrderAndStaleOnesGoOnceTheCatalogIsRead() {
        File(Paths.documents, "Patches/done").mkdirs()
        // The marker's version matches the catalog's "2", so "done" counts as installed.
        File(Paths.documents, "Patches/done/.patch.json").writeText("{\"version\":\"2\"}")
        File(Paths.documents, "Patches/old").mkdirs()
        ShadowEnvironment.addExternalDir("storage")
        GameFolder.look()
        PatchManager.remember(listOf(patch("a/b"), patch("done", "2"), patch("picky", optIn = true), patch("wanted")))
        val states = listOf("a/b", "done", "picky", "wanted").associateWith { PatchManager.state(it) }
        // Until the game files are found, the one patch that is neither installed, failed nor
        // opt-in waits for the game; "picky" is opt-in and not chosen.
        assertEquals(mapOf("a/b" to "Failed", "done" to "Installed", "picky" to "NotChosen", "wanted" to "WaitingForGame"), states.names())
        // "old" isn't in the catalog, so its folder is deleted once the catalog is read.
        assertFalse(File(Paths.documents, "Patches/old").exists())
        // The game is there, and the network is mobile data.
        gameFiles()
        PatchManager.remember(listOf(patch("wanted")))
        assertEquals(PatchManager.State.Waiting, PatchManager.state("wanted"))
    }

    @Test
    fun aPatchFileResumesWhereItStoppedAndAFileThatDoesntCheckOutFails() {
        Servers.start()
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        // Lowercase hex SHA-256, which the downloaded file must match.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The host serves other first bytes: only a download resumed after them checks out.
        FileHost.files["resume.bin"] = File(Paths.cache, "served.bin").apply { writeBytes(ByteArray(40_000) + bytes.copyOfRange(40_000, bytes.size)) }
        val staging = File(Paths.documents, "Patches/resume.partial")
        File(staging, "data").mkdirs()
        File(staging, ".done.json").writeText("{\"version\":\"1\",\"files\":[]}")
        // The staging folder holds the first 40,000 right bytes, so "resume" goes on from there
        // and matches; "fresh" starts at byte 0, gets zeros and fails.
        File(staging, "data/resume.bin.download").writeBytes(bytes.copyOf(40_000))
        val file = OfficialPatch.PatchFile("data/resume.bin", 100_000, "https://mirror.example/files/resume.bin", sha)
        gameFiles()
        // true lets downloads run; setting it false at 354 moves a running download to Waiting.
        PatchManager.overMobileData = true
        try {
            PatchManager.remember(listOf(patch("resume", files = listOf(file)), patch("fresh", files = listOf(file))))
            // Polls up to 300 × 50 ms = 15 s until both patches settle.
            for (i in 0 until 300) if (PatchManager.state("resume") != PatchManager.State.Installed || PatchManager.state("fresh") !is PatchManager.State.Failed) Thread.sleep(50)
            // The finished file sits under Patches/resume, not the .partial folder.
            assertArrayEquals(bytes, File(Paths.documents, "Patches/resume/data/resume.bin").readBytes())
            assertEquals("data/resume.bin didn't check out", (PatchManager.state("fresh") as PatchManager.State.Failed).why)
            // An archive that the network stopped partway goes on from there at the next try.
            val served = PatchArchive.make(File(Paths.cache, "zipped.zip"))
            val zip = served.readBytes()
            val zipSha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
            FileHost.files["zipped.zip"] = served
            // Served slowly so the download can be caught while Downloading.
            FileHost.slow["zipped.zip"] = 1000
            val zipped = OfficialPatch("zipped", "zipped", "1", false, zip.size.toLong(), "https://mirror.example/files/zipped.zip", zipSha, null, emptyList())
            PatchManager.remember(listOf(zipped))
            for (i in 0 until 100) if (PatchManager.state("zipped") !is PatchManager.State.Downloading) Thread.sleep(50)
            PatchManager.overMobileData = false
            for (i in 0 until 100) if (PatchManager.state("zipped") != PatchManager.State.Waiting) Thread.sleep(50)
            // Served again with other first bytes: only a download that goes on checks out.
            val got = File(Paths.documents, "Patches/zipped.partial/.patch.zip").length().toInt()
            FileHost.slow.remove("zipped.zip")
            // The first got bytes are replaced with zeros, so only a download that continues from
            // got matches zipSha.
            served.writeBytes(ByteArray(got) + zip.copyOfRange(got, zip.size))
            PatchManager.overMobileData = true
            PatchManager.remember(listOf(zipped))
            for (i in 0 until 100) if (PatchManager.state("zipped") != PatchManager.State.Installed) Thread.sleep(50)
            assertEquals(PatchManager.State.Installed, PatchManager.state("zipped"))
        } finally {
            PatchManager.overMobileData = false
        }
    }

    // ---- Self Radio ----

    @Test
    fun durationsRoundToWholeSecondsWithoutHours() {
        // 125.6 s rounds to 126 = 2:06; 3725 s stays in minutes as 62:05.
        assertEquals(listOf("2:06", "62:05", "0:00"), listOf(125.6, 3725.0, 0.0).map(::duration))
    }
}
