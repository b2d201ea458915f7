/*
 * Tests the install rules under Robolectric. It checks how manifest paths are split and rejected,
 * and how a lookup prefers an exact match over a case-insensitive one. It also covers collecting
 * every part of a multi-part archive, turning a source into a direct link, deciding when a saved
 * install record may be resumed, and checking a folder against the bundled manifest. Each test
 * writes its files into one temporary directory.
 */
package site.alrevo.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own directory.
     */
    private val dir: File = Files.createTempDirectory("install").toFile()

    /**
     * Creates each named file with the one-character content "x" and returns them in argument
     * order, the order that resolve results are compared against.
     */
    private fun files(vararg names: String) = names.map { File(dir, it).apply { writeText("x") } }

    @Test
    fun manifestPathsAreCheckedAndFoundExactFirst() {
        // Each is refused: empty, containing NUL, absolute Unix or drive-letter paths, a parent
        // step, and a path made only of dots.
        listOf("", "a\u0000b", "/etc/x", "C:/x", "a/../b", "./.").forEach {
            assertNull(it, InstallManifest.components(it))
        }
        // The Kotlin literal holds two backslashes: backslashes split like slashes, empty and "."
        // components drop out, and x64 and a.rpf remain.
        assertEquals(listOf("x64", "a.rpf"), InstallManifest.components("x64\\\\./a.rpf"))
        val manifest = InstallManifest(listOf("x64/A.rpf" to 1L, "x64/a.rpf" to 2L, "common/b" to 3L))
        // Exact case wins: "x64/a.rpf" is index 1 even though entry 0 matches it ignoring case;
        // "COMMON/B" has no exact match and falls back to entry 2.
        assertEquals(1, manifest.index("x64/a.rpf"))
        assertEquals(0, manifest.index("x64/A.rpf"))
        assertEquals(2, manifest.index("COMMON/B"))
        assertNull(manifest.index("common/c"))
    }

    @Test
    fun archivePartsAreCollectedOrAMissingOneNamed() {
        val rar = files("g.part1.rar", "g.part2.rar")
        assertEquals(rar, ArchiveParts.resolve(rar[1]))
        // Twelve unpadded parts: resolving part10 must still return them in numeric order 1..12,
        // where plain string sorting would put part10 before part2.
        val unpadded = files(*Array(12) { "u.part${it + 1}.rar" })
        assertEquals(unpadded, ArchiveParts.resolve(unpadded[9]))
        val split = files("s.zip.001", "s.zip.002")
        assertEquals(split, ArchiveParts.resolve(split[0]))
        // Old-style volumes: the .rar file comes first, then .r00 and .r01.
        val volumes = files("v.rar", "v.r00", "v.r01")
        assertEquals(volumes, ArchiveParts.resolve(volumes[0]))
        val gap = files("m.part1.rar", "m.part3.rar")
        // part2 is absent between part1 and part3; if resolve returned normally, the cast of null
        // would throw and fail the test.
        val error = runCatching { ArchiveParts.resolve(gap[0]) }.exceptionOrNull() as InstallError
        assertEquals("missingPart", error.kind)
        assertTrue(error.message!!.contains("m.part2.rar"))
    }

    @Test
    fun directLinkIsTheHotlinkOrDerivedFromADropdrivePage() {
        fun source(url: String, hotlink: String? = null) = GameFileCatalog.Source("d", "D", url, null, hotlink)
        assertEquals("https://h.example/f", source("https://dropdrive.rip/d/abc", "https://h.example/f").directLink)
        // A dropdrive page link /d/<id> without a hotlink becomes /h/<id>; an extra path segment
        // or another host gives null.
        assertEquals("https://dropdrive.rip/h/abc", source("https://dropdrive.rip/d/abc").directLink)
        assertNull(source("https://dropdrive.rip/d/abc/more").directLink)
        assertNull(source("https://mirror.example/d/abc").directLink)
    }

    @Test
    fun aRecordIsOfferedOnlyOnceAFileOrOffsetWasSaved() {
        val record = File(GameInstall.installFolder.apply { mkdirs() }, ".install-record.json")
        // The record claims 2 files and 400 bytes, of which 100 are extracted.
        fun write(filesDone: Int, offset: Long) = record.writeText(
            """{"url":"https://a.example/g.zip","manifestFiles":2,"manifestBytes":400,"done":[],"extracted":100,"filesDone":$filesDone,"offset":$offset}""")
        // With no files done and offset 0 nothing was saved, so no resume is offered.
        write(0, 0)
        assertNull(GameInstall.resumable())
        write(0, 4096)
        val resumable = GameInstall.resumable()!!
        // The fraction follows extracted over manifest bytes, 100 / 400 = 0.25, not the 4096
        // offset.
        assertEquals(0.25, resumable.fraction, 0.0)
        assertEquals("https://a.example/g.zip", resumable.url)
        assertFalse(resumable.torrent)
    }

    @Test
    fun checkReportsMissingAndWrongSizedFiles() {
        // The bundled list (assets/manifest.json) is what a folder is checked against.
        val listed = GameFiles.entries(GameFiles.bundledManifest!!)
        // Writes every listed file but the first, zero-filled to its listed size.
        listed.drop(1).forEach { (path, size) -> File(dir, path).apply { parentFile.mkdirs() }.writeBytes(ByteArray(size.toInt())) }
        val missing = GameFiles.check(dir)
        // Totals count every listed file and byte, present or not; only the first path is missing.
        assertEquals(listed.size to listed.sumOf { it.second }, missing.fileCount to missing.totalBytes)
        assertEquals(listOf(listed[0].first), missing.missing.map { it.path })
        File(dir, listed[0].first).apply { parentFile.mkdirs() }.writeText("x")
        val wrong = GameFiles.check(dir)
        // A one-byte file at the first path is reported with actual size 1.
        assertEquals(listOf(1L), wrong.wrongSize.map { it.actual })
        assertFalse(wrong.isComplete)
        // Zero-filled at its listed size it passes, so this check rests on presence and size.
        File(dir, listed[0].first).writeBytes(ByteArray(listed[0].second.toInt()))
        assertTrue(GameFiles.check(dir).isComplete)
    }
}
