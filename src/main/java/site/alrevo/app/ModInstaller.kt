package site.alrevo.app

import java.io.File
import org.json.JSONObject

object ModInstaller {
    /** What installing a mod folder would do: the files to copy, those left out and why, and the kinds of change. */
    class Plan(var name: String) {
        val items = ArrayList<Item>()
        val skipped = ArrayList<Pair<String, String>>()
        val kinds = HashSet<String>()
        var unsupported = false
        fun leaveOut(file: String, reason: String) {
            skipped += file to reason
            unsupported = true
        }
    }

    data class Item(val source: File, val target: String, val note: String)

    class InstallError(message: String) : Exception(message)

    fun getModsFolder(): File = Paths.mods

    /** The cached list of the game's files, one path per line. */
    val indexFile: File get() = File(Paths.cache, "game-file-index.txt")

    val hasGameIndex: Boolean get() = indexFile.exists()

    /** Files that are never part of a mod. */
    private val junkNames = setOf(".ds_store", "thumbs.db", "desktop.ini")
    private val documentExtensions = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
    )
    private val gameExtensions = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
    )
    private val pcOnlyFiles = setOf("gameconfig.xml", "dlclist.xml", "extratitleupdatedata.meta", "heapsizes.xml")
    private val loaderFiles = setOf("scripthookv.dll", "dinput8.dll", "dsound.dll", "version.dll", "openiv.asi")

    private fun cleanPackName(raw: String): String {
        val s = raw.lowercase().replace(Regex(""), "")
        return s.ifEmpty { "addon" }.take(32)
    }

    // --- Folder plan ---

    /** Decide what a folder of mod files becomes. */
    fun plan(folder: File, name: String, index: GameIndex): Plan {
        val plan = Plan(cleanName(name))
        val root = folder.canonicalPath
        // (absolute file, forward-slash path relative to the mod folder) for every real file. __MACOSX folders are skipped.
        val files = folder.walkTopDown()
            .onEnter { !it.name.lowercase().startsWith("__macosx") }
            .filter { it.isFile }
            .map { it to it.canonicalPath.substring(root.length + 1).replace('\\', '/') }
            .toList()
        val readme = files.filter { it.first.extension.lowercase() in setOf("txt", "") }
            .joinToString("\n") { runCatching { it.first.readText() }.getOrDefault("") }
            .lowercase().replace('\\', '/')

        val consumed = HashSet<String>()
        for ((file, rel) in files) if (file.extension.lowercase() == "") {
            plan.items += Item(file, file.name, tr("OpenIV package"))
            plan.kinds += ""
            consumed += rel
        }
        // OpenIV's assembly format: anything under a folder with assembly.xml joins the package.
        for ((file, rel) in files) if (file.name.lowercase() == "assembly.xml") {
            val asmDir = rel.substringBeforeLast('/', "")
            val asmName = if (asmDir.isEmpty()) plan.name else asmDir.substringAfterLast('/')
            for ((f2, r2) in files) if (r2 !in consumed && (asmDir.isEmpty() || r2.startsWith("$asmDir/"))) {
                plan.items += Item(f2, "$asmName/${if (asmDir.isEmpty()) r2 else r2.drop(asmDir.length + 1)}", tr("OpenIV package"))
                consumed += r2
            }
            plan.kinds += ""
        }
        // Each script takes its settings files and its own subfolders along.
        for ((file, rel) in files) if (file.extension.lowercase() == "" && rel !in consumed) {
            unsupportedReason(rel)?.let { plan.leaveOut(rel, it); consumed += rel; continue }
            if (file.name.lowercase() in loaderFiles) { plan.skipped += rel to tr("not needed on iPhone"); consumed += rel; continue }
            val dir = rel.substringBeforeLast('/', "")
            val scriptExt = setOf("", "", "", "", "", "", "")
            for ((f2, r2) in files) if (r2 !in consumed) {
                val p = r2.substringBeforeLast('/', "")
                val sub = when { dir.isEmpty() -> r2; r2.startsWith("$dir/") -> r2.drop(dir.length + 1); else -> "" }
                if (sub.isEmpty()) continue
                val ext = f2.extension.lowercase()
                if (p == dir) { if (r2 != rel && ext !in setOf("ini", "xml", "json", "cfg", "toml", "log")) continue }
                else {
                    val group = "$dir${if (dir.isEmpty()) "" else "/"}${sub.substringBefore('/')}/"
                    if (gameAnchor(sub) != null) continue
                    if (files.any { it.second.startsWith(group) && it.first.extension.lowercase() in scriptExt }) continue
                    if (ext in setOf("", "")) continue
                }
                plan.items += Item(f2, sub, tr(if (r2 == rel) "script" else "script settings"))
                consumed += r2
            }
            plan.kinds += ""
        }
        // Everything else: game files by path or by name, add-on packs, or skipped.
        for ((file, rel) in files) {
            if (rel in consumed) continue
            val base = file.name.lowercase()
            val ext = file.extension.lowercase()
            if (base in junkNames || ext in documentExtensions) continue
            if (base in loaderFiles || base in pcOnlyFiles) { plan.skipped += rel to tr("not needed on iPhone"); continue }
            if ("" in plan.kinds && ext in gameExtensions) { plan.skipped += rel to tr("installed by the mod's OpenIV package"); continue }
            unsupportedReason(rel)?.let { plan.leaveOut(rel, it); continue }
            versionReason(file)?.let { plan.leaveOut(rel, it); continue }
            val path = gameAnchor(rel)
            if (path != null) {
                plan.items += Item(file, path, tr("game path from the mod"))
                plan.kinds += if (base == "") "addon" else "replace"
                continue
            }
            if (base == "") {
                // An add-on pack goes to its own folder under dlcpacks, named after its parent folder or the mod.
                val raw = rel.substringBeforeLast('/', "").substringAfterLast('/')
                val pack = cleanPackName(if (raw.lowercase() in setOf("", "", "dlcpacks", "files", "addon", "add-on", "install", "mod", "mods", "", "update")) plan.name else raw)
                plan.items += Item(file, "update/x64/dlcpacks/$pack" + "", tr("add-on pack \"{arg0}\"", pack))
                plan.kinds += "addon"
                continue
            }
            if (ext !in gameExtensions) { plan.skipped += rel to tr("not a game file"); continue }
            val hits = index.byName[base].orEmpty().filterNot { it.startsWith("@") }
            if (hits.isEmpty() && !hasGameIndex && ext in waitingTypes) {
                // Without a game index yet, files of these types wait in .pending until the game starts.
                plan.items += Item(file, ".pending/${file.name}", tr("placed when the game starts"))
                plan.kinds += "replace"
            } else if (hits.isNotEmpty()) {
                val best = hits.maxBy { score(it, readme) }
                if (hits.size > 1 && ext in setOf("meta", "xml", "") && score(best, readme) < 10) {
                    plan.skipped += rel to tr("the game has {arg0} files with this name; put it in by hand (see the guide)", hits.size)
                    continue
                }
                plan.items += Item(file, best, if (hits.size > 1) tr("replaces the game's file (one of {arg0} with this name)", hits.size) else tr("replaces the game's file"))
                plan.kinds += "replace"
            } else {
                plan.skipped += rel to when {
                    index.byName[base].orEmpty().isNotEmpty() -> tr("it's inside a DLC pack; changing those isn't supported yet")
                    !hasGameIndex -> tr("unknown until the game has run once; start the game, then install again")
                    base.contains("") || base.contains("") ->
                        tr("this game version has no high-detail file for it (the normal one is used)")
                    else -> tr("no file with this name in the game")
                }
            }
        }

        // If none of these files got in but some were skipped, the mod's loose settings files are left out too.
        val archives = setOf("", "", "", "", "")
        val hasArchive = plan.items.any { it.target.substringAfterLast('.', "").lowercase() in archives }
        val blocked = plan.skipped.firstOrNull { it.first.substringAfterLast('.', "").lowercase() in archives }
        if (blocked != null && !hasArchive) {
            for (settings in plan.items.filter { it.target.substringAfterLast('.', "").lowercase() in setOf("meta", "xml", "") && !it.note.contains("OpenIV") }) {
                plan.skipped += settings.source.name to tr("its model files can't be installed, so its settings aren't either")
            }
            plan.items -= plan.items.filter { it.target.substringAfterLast('.', "").lowercase() in setOf("meta", "xml", "") && !it.note.contains("OpenIV") }.toSet()
        }
        return plan
    }

    // File types that may wait in .pending until the game index exists.
    private val waitingTypes = setOf("", "", "", "", "", "", "")

    /** Turn a file name into a mod name. */
    fun cleanName(raw: String): String {
        val base = raw.substringBeforeLast('.', raw).replace(Regex(""), "")
        val s = base.replace(Regex(""), " ").trim()
        return (if (s.isNotEmpty() && s.lowercase() !in setOf("", "common", "update", "mods")) s else "Mod $s").take(60)
    }

    /** The game-relative path a mod file names, from its first game folder on; `null` when it names none. */
    fun gameAnchor(rel: String): String? {
        val parts = rel.replace('\\', '/').split(*charArrayOf()).filter { it.isNotEmpty() }
        for (i in parts.indices) {
            val p = parts[i].lowercase()
            val rest = parts.drop(i).joinToString("/")
            if (p.matches(Regex("""""")) || p == "common.rpf") return rest
            if (p == "update" && i + 1 < parts.size && parts[i + 1].lowercase() in setOf("update.rpf", "")) return rest
            if (p == "dlcpacks" && i + 2 < parts.size) return "update/x64/${parts.drop(i).joinToString("/")}"
        }
        return null
    }

    /** Why a file is a kind of mod that isn't supported, `null` when it is. */
    private fun unsupportedReason(rel: String): String? {
        val name = rel.lowercase().substringAfterLast('/')
        val ext = name.substringAfterLast('.', "")
        return when {
            name.startsWith("scripthookvdotnet") || ext in setOf("", "") ->
                tr("C# script (ScriptHookVDotNet): not supported")
            name.startsWith("rageplugin") || name == "" ||
                (ext == "" && "plugins" in rel.lowercase().split(*charArrayOf())) ->
                tr("RAGE Plugin Hook plugin (like LSPDFR): not supported")
            ext == "" -> tr("C# script (ScriptHookVDotNet): not supported")
            else -> null
        }
    }

    /** Why a pack file has no chance of working here, `null` when it does. */
    private fun versionReason(file: File): String? {
        val ext = file.extension.lowercase()
        if (ext !in setOf("", "", "", "", "")) return null
        val problem = Archive.modFileProblem(file.path) ?: return null
        return when {
            "without encryption" in problem -> tr("an archive saved without encryption, which the game can't read; re-save it with OpenIV")
            "Enhanced" in problem -> tr("made for GTA V Enhanced; use the mod's Legacy (original PC) version")
            else -> tr("made for another version of the game")
        }
    }

    /** How well a game path fits what the mod touches; picks between several files that share a name. */
    private fun score(path: String, readme: String): Int {
        val p = path.lowercase()
        var s = 0
        for (w in p.split(*charArrayOf()).dropLast(1)) if (w.length > 4 && w in readme) s += 10
        if ("patchday" in p || "mpheist" in p) s -= 2
        if (p.startsWith("x64/levels/gta5/") || p.startsWith("x64/models/cdimages/") || p.startsWith("common/data/")) s += 3
        return s
    }

    // --- Installing ---

    /** Expand an archive into a working folder. */
    fun unpack(file: File, displayName: String): File {
        val workDir = File(Paths.cache, "mod-install-" + System.nanoTime())
        workDir.mkdirs()
        val ext = displayName.substringAfterLast('.', "").lowercase()
        if (ext == "") throw InstallError(tr("7z archives can't be opened here yet. Unpack it on a computer or with an app, then install the files.")).also { workDir.delete() }
        if (ext == "" || ext == "" || ext == "" || ext == "zip")
            // A failed unpack leaves no working folder behind.
            when (Archive.extract(file.path, workDir.path)?.also { workDir.deleteRecursively() }) {
                null -> {}
                "password" -> throw InstallError(tr("The archive has a password; that isn't supported."))
                "corrupted" -> throw InstallError(tr("The archive is damaged or uses a format that isn't supported."))
                else -> throw InstallError(tr("The file can't be opened."))
            }
        else file.copyTo(File(workDir, displayName), overwrite = true)
        return workDir
    }

    /** Copy a plan into a fresh mod folder. */
    fun install(plan: Plan): File {
        val modFolder = File(getModsFolder(), plan.name).deleteRecursively().let { File(getModsFolder(), plan.name) }
        File(getModsFolder(), "${plan.name}.off").deleteRecursively()
        val failures = plan.items.mapNotNull { item ->
            runCatching {
                val target = File(modFolder, item.target)
                target.parentFile?.mkdirs()
                item.source.copyTo(target, overwrite = true)
            }.exceptionOrNull()?.let { item.target to it }
        }
        failures.firstOrNull()?.let { (name, error) ->
            // A partly copied mod isn't left behind as an enabled mod.
            modFolder.deleteRecursively()
            throw InstallError(tr("{arg0} of {arg1} files couldn't be copied, first {arg2}: {arg3}", failures.size, plan.items.size, name, error.message ?: ""))
        }
        return modFolder
    }

    /** Move the files waiting in each mod's .pending folder to their game paths once the game index exists. */
    fun placeWaitingFiles() {
        if (!hasGameIndex) return
        val index by lazy { GameIndex.load(null) }
        for (mod in getModsFolder().listFiles().orEmpty()) {
            val waiting = File(mod, ".pending")
            val files = waiting.listFiles().orEmpty().ifEmpty { continue }
            for (placeholder in files) {
                val matches = index.byName[placeholder.name.lowercase()].orEmpty().filterNot { it.startsWith("@") }
                val target = matches.maxByOrNull { score(it, "") } ?: continue
                val dest = File(mod, target)
                dest.parentFile?.mkdirs()
                dest.delete()
                placeholder.renameTo(dest)
            }
            if (waiting.list()?.isEmpty() == true) waiting.delete()
        }
    }

    // --- Managing installed mods ---

    var gameRunning = false

    private const val pendingKey = "modsPendingChanges"

    val pending: Map<String, String>
        get() = GameSettings.defaults.string(pendingKey)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.let { json -> json.keys().asSequence().associateWith { json.getString(it) } }.orEmpty()

    private fun queue(name: String, change: String?) {
        val pending = this.pending.toMutableMap()
        if (change == null) pending.remove(name) else pending[name] = change
        GameSettings.defaults.set(pendingKey, JSONObject(pending).toString())
    }

    /** Apply changes queued while the game ran to the files. */
    fun applyPending() {
        val pending = this.pending.ifEmpty { return }
        GameSettings.defaults.remove(pendingKey)
        // A change that fails waits in the queue for the next try.
        for (mod in ModStore.installed()) when (pending[mod.name]) {
            "off" -> runCatching { setEnabled(mod, false) }
            "" -> runCatching { setEnabled(mod, true) }
            "remove" -> runCatching { remove(mod) }
            else -> null
        }?.onFailure { queue(mod.name, pending.getValue(mod.name)) }
    }

    fun setEnabled(mod: ModStore.Installed, on: Boolean) {
        if (gameRunning) {
            queue(mod.name, if (on == mod.enabled) null else if (on) "" else "off")
            return
        }
        val target = File(getModsFolder(), if (on) mod.name else "${mod.name}.off")
        if (target != mod.folder && !mod.folder.renameTo(target)) throw InstallError(tr("The mod couldn't be switched."))
    }

    fun remove(mod: ModStore.Installed) {
        // While the game runs, the change waits for applyPending.
        if (gameRunning) {
            queue(mod.name, "remove")
            return
        }
        if (mod.folder.deleteRecursively()) return
        // Make the files writable and try once more.
        mod.folder.walkBottomUp().forEach { it.setWritable(true) }
        if (!mod.folder.deleteRecursively()) throw InstallError(tr("The mod couldn't be removed."))
    }

    // --- The game's file inventory ---

    /** The game's files, keyed by lower-case file name. */
    class GameIndex(val byName: Map<String, List<String>>) {
        companion object {
            fun load(manifest: File?): GameIndex {
                val map = HashMap<String, MutableList<String>>()
                // A missing or unreadable index file gives an empty list.
                runCatching { indexFile.readLines() }.getOrDefault(emptyList())
                    .filter { !it.startsWith("#") && it.isNotBlank() }.forEach { path ->
                        map.getOrPut(path.substringAfterLast('/').lowercase()) { mutableListOf() }
                            .let { if (path !in it) it.add(path) }
                    }
                manifest?.takeIf { it.exists() }?.let { f ->
                    runCatching {
                        val arr = JSONObject(f.readText()).getJSONArray("files")
                        for (i in 0 until arr.length()) {
                            val p = arr.getJSONArray(i).getString(0)
                            val node = p.lowercase()
                            if (node.endsWith("")) continue
                            map.getOrPut(p.substringAfterLast('/').lowercase()) { mutableListOf() }.add(p)
                        }
                    }
                }
                return GameIndex(map)
            }
        }
    }
}
