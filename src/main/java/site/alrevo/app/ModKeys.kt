package site.alrevo.app

import java.io.File

/** A section of a scanned binary: virtual address and size, raw offset and size, and whether it holds code. */
class CodeKeysSection(val va: Int, val size: Int, val raw: Int, val rawSize: Int, val code: Boolean)

class FileNameOrder : Comparator<File> {
    /**
     * Orders by name alone, case-sensitive and lexicographic, so "b10" precedes "b9".
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}

/**
 * The keys of a script mod: the ones its settings files name, and the ones its script modules'
 * code checks (an immediate key code passed to the key-state calls it imports).
 */
object ModKeys {
    enum class Source { SETTINGS, CODE }

    /** Keys pressed together; one from the settings carries the name of its [setting]. */
    data class Binding(val keys: List<Int>, val source: Source, val setting: String = "")

    /** [everyKey]: a script reads the whole keyboard, so it may use keys not listed. */
    class Scan(val bindings: List<Binding>, val everyKey: Boolean, val scripts: List<String>)

    /** Called with a line per event, for the diagnostics sheet. */
    var log: (String) -> Unit = {}

    private val keyCalls = setOf("GetAsyncKeyState", "GetKeyState")
    private val wholeKeyboard = setOf("GetKeyboardState", "keyboardHandlerRegister")

    /** A key's name, as on a keyboard. */
    fun name(key: Int): String = ModKeysState.name(key) ?: "Key $key"

    /** Keys pressed together, joined by "+". */
    fun name(keys: List<Int>): String = keys.joinToString("+") { name(it) }

    fun title(b: Binding): String = b.setting.ifEmpty { name(b.keys) }

    private fun scriptFiles(folder: File): List<File> = folder.walkTopDown()
        .filter { it.isFile && it.extension.lowercase() == "asi" }
        .sortedWith(FileNameOrder()).toList()

    /** The mod's script modules, by file name, as the engine's key layer knows them. */
    fun scripts(mod: ModStore.Installed): List<String> = scriptFiles(mod.folder).map { it.name }

    fun scan(folder: File): Scan {
        val scripts = scriptFiles(folder)
        val settings = folder.walkTopDown().filter { it.isFile && it.extension.lowercase() == "ini" }
            .sortedWith(FileNameOrder()).flatMap { settingsKeys(it) }.distinct().toList()
        var everyKey = false
        val code = scripts.flatMap { file ->
            val (keys, all) = runCatching { codeKeys(file.readBytes()) }.getOrDefault(emptyList<Int>() to false)
            everyKey = everyKey || all
            keys
        }.distinct().sortedWith(compareBy({ ModKeysState.rank(it) }, { it }))
            .map { Binding(listOf(it), Source.CODE) }
        return Scan(settings + code, everyKey, scripts.map { it.name })
    }

    /** "Name = F4" or "Name = Ctrl+0x4E" lines of a settings file, where the name or its section says key. */
    private fun settingsKeys(file: File): List<Binding> {
        var section = ""
        return runCatching { file.readLines() }.getOrDefault(emptyList()).mapNotNull { raw ->
            val line = raw.substringBefore(';').trim()
            if (line.startsWith("[")) section = line.trim('[', ']')
            val name = line.substringBefore('=', "").trim()
            if (name.isEmpty() || line.startsWith("#") || !("key" in name.lowercase() || "key" in section.lowercase())) return@mapNotNull null
            val keys = line.substringAfter('=').split('+').map { keyCode(it.trim()) ?: return@mapNotNull null }
            Binding(keys, Source.SETTINGS, name)
        }
    }

    private val aliases = mapOf(
        "CTRL" to 0x11, "CONTROL" to 0x11, "SHIFT" to 0x10, "ALT" to 0x12, "MENU" to 0x12, "RETURN" to 0x0d,
        "ESCAPE" to 0x1b, "BACK" to 0x08, "BACKSPACE" to 0x08, "INSERT" to 0x2d, "DELETE" to 0x2e, "LEFT" to 0x25,
        "UP" to 0x26, "RIGHT" to 0x27, "DOWN" to 0x28, "PRIOR" to 0x21, "PAGEUP" to 0x21, "NEXT" to 0x22, "PAGEDOWN" to 0x22,
    )

    /** A key written as a number (decimal or 0x), a VK_ name or a key name; null when it is none. */
    private fun keyCode(text: String): Int? {
        val t = text.uppercase().removePrefix("VK_")
        val number = if (t.startsWith("0X")) t.drop(2).toIntOrNull(16) else if (t.length > 1) t.toIntOrNull() else null
        number?.let { return it.takeIf { it in 1..255 } }
        t.removePrefix("NUMPAD").takeIf { t.startsWith("NUMPAD") }?.toIntOrNull()?.let { if (it in 0..9) return 0x60 + it }
        return aliases[t] ?: (1..255).firstOrNull { ModKeysState.name(it)?.uppercase() == t }
    }

    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
    private fun u32(b: ByteArray, at: Int) = u16(b, at) or (u16(b, at + 2) shl 16)

    /** The keys a 64-bit script module checks: "mov ecx, key" shortly before a call through a key-state import. */
    private fun codeKeys(b: ByteArray): Pair<List<Int>, Boolean> {
        val pe = u32(b, 0x3c)
        if (u32(b, pe) != 0x4550) return emptyList<Int>() to false // "PE\0\0"
        val optional = pe + 24
        if (u16(b, optional) != 0x20b) return emptyList<Int>() to false // PE32+ only
        val sections = (0 until u16(b, pe + 6)).map { i ->
            val s = optional + u16(b, pe + 20) + i * 40
            CodeKeysSection(u32(b, s + 12), u32(b, s + 8), u32(b, s + 20), u32(b, s + 16), u32(b, s + 36) and 0x20000020 != 0)
        }
        fun offset(rva: Int) = sections.firstOrNull { rva >= it.va && rva < it.va + maxOf(it.size, it.rawSize) }?.let { it.raw + rva - it.va }
        // The import slots of the key-state calls, and whether the whole keyboard is read.
        val slots = HashSet<Int>()
        var everyKey = false
        var descriptor = offset(u32(b, optional + 120)) ?: return emptyList<Int>() to false
        while (u32(b, descriptor + 12) != 0) {
            val slot = u32(b, descriptor + 16)
            var thunk = offset(u32(b, descriptor).takeIf { it != 0 } ?: slot) ?: break
            for (i in 0 until 4096) {
                val entry = u32(b, thunk)
                if (entry == 0 && u32(b, thunk + 4) == 0) break
                if (u32(b, thunk + 4) >= 0) offset(entry)?.let { at ->
                    val name = String(b, at + 2, (at + 2 until b.size).first { b[it] == 0.toByte() } - at - 2)
                    if (name in keyCalls) slots += slot + i * 8
                    if (name in wholeKeyboard) everyKey = true
                }
                thunk += 8
            }
            descriptor += 20
        }
        val keys = ArrayList<Int>()
        for (s in sections.filter { it.code }) {
            val end = minOf(b.size, s.raw + s.rawSize) - 6
            for (i in s.raw until end) {
                if (b[i] != 0xb9.toByte() || u32(b, i + 1) !in 1..255) continue
                for (j in i + 5 until minOf(i + 21, end)) {
                    if (b[j] != 0xff.toByte() || b[j + 1] != 0x15.toByte()) continue
                    if (s.va + j - s.raw + 6 + u32(b, j + 2) in slots) keys += u32(b, i + 1)
                    break
                }
            }
        }
        return keys to everyKey
    }
}
