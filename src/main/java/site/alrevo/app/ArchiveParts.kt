package site.alrevo.app

import java.io.File
import java.util.Locale

/**
 * Resolves multi-part archive sets when the user picks one of the parts, so
 * that all sibling parts are passed on together.
 *
 * Supported part-naming conventions:
 *  - <name>.part1.rar, <name>.part2.rar, ...
 *  - <name>.part01.rar, <name>.part02.rar, ... (zero-padded)
 *  - <name>.001, <name>.002, ... (numeric suffix)
 *  - <name>.rar, <name>.r00, <name>.r01, ...
 *
 * If any part is missing, throws InstallError with a code the UI can surface
 * in plain English.
 */
object ArchiveParts {
    /**
     * Resolve all parts of a possibly multi-part archive given one of its
     * parts. Returns the ordered list of files to pass to extraction.
     * Throws InstallError when parts are missing.
     */
    @Throws(InstallError::class)
    fun resolve(file: File): List<File> {
        // A file with no parent folder has no siblings to search, so it is passed on alone.
        val parent = file.parentFile ?: return listOf(file)
        val name = file.name

        // Case 1: "<base>.part1.rar" / "<base>.part01.rar"
        Regex("^(.*)\\.part(\\d+)\\.rar$", RegexOption.IGNORE_CASE).find(name)?.let { m ->
            val base = m.groupValues[1]
            val allParts = parent.list()?.toList().orEmpty()
            val numbers = allParts.mapNotNull {
                Regex("^${Regex.escape(base)}\\.part(\\d+)\\.rar$", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)
            }
            // The pad width comes from the set's shortest part number, so with "part01" part 3 is
            // expected as "part03", and with "part1" to "part12" as "part3".
            val padWidth = numbers.minOfOrNull { it.length } ?: m.groupValues[2].length
            // The highest part number among the siblings sets the count, so with part1, part2 and
            // part4 present, part3 throws.
            val totalExpected = numbers.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 1
            // Build the full list, verifying every expected part exists.
            val parts = (1..totalExpected).map { idx ->
                val padded = idx.toString().padStart(padWidth, '0')
                val expected = "$base.part$padded.rar"
                val f = File(parent, expected)
                if (!f.exists()) throw missingPart(name, expected)
                f
            }
            return parts
        }

        // Case 2: numeric-suffix split (".001", ".002", ...)
        Regex("^(.*)\\.(\\d{3})$").find(name)?.let { m ->
            val base = m.groupValues[1]
            val parts = mutableListOf<File>()
            // Collects .001, .002, ... up to the first absent number, so i ends one past the last
            // part found.
            var i = 1
            while (true) {
                val suffix = i.toString().padStart(3, '0')
                val cand = File(parent, "$base.$suffix")
                if (!cand.exists()) break
                parts.add(cand)
                i++
            }
            // Check we got a contiguous run starting at part 1.
            val all = parent.list()?.toList().orEmpty()
            // Any "<base>.<number>" sibling counts, so a part lying after a gap is still seen.
            val maxFound = all.mapNotNull {
                val passed = it.startsWith("$base.")
                if (!passed) null else it.removePrefix("$base.").toIntOrNull()
            }.maxOrNull() ?: 0
            // With .001, .002 and .004 present, i is 3 and maxFound is 4, so .003 is reported.
            // Picking .002 with no .001 reports .001.
            if (maxFound > i) {
                throw missingPart(name, "$base.${i.toString().padStart(3, '0')}")
            }
            return parts
        }

        // Case 3: RAR multi-volume ("<base>.rar", "<base>.r00", "<base>.r01", ...)
        if (name.lowercase(Locale.ROOT).endsWith(".rar")) {
            // Drops ".rar" whatever its case. Volumes .r00, .r01, ... are then collected until the
            // first absent one.
            val base = name.dropLast(4)
            val parts = mutableListOf(file)
            var idx = 0
            while (true) {
                val volName = "$base.r${idx.toString().padStart(2, '0')}"
                val cand = File(parent, volName)
                if (!cand.exists()) break
                parts.add(cand)
                idx++
            }
            if (parts.size > 1) return parts
            return listOf(file)
        }

        // Not a multi-part archive — single file.
        return listOf(file)
    }

    private fun missingPart(pickedName: String, missingName: String) = InstallError(
        "missingPart",
        tr("Part \"{arg0}\" of the multi-part archive is missing. Put all parts in the same folder (\"{arg1}\" was found) and try again.", missingName, pickedName),
    )
}
