package site.alrevo.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the official patches into Patches/: resumable (a dropped connection continues from
 * the byte it stopped at), keeping the previous version in place until the new one is moved
 * over it, byte-verified when the catalog carries sha256s, and watching the network — waiting
 * out metered connections unless the setting allows mobile data, and noticing the moment a
 * network appears.
 *
 * Optional patches download only once the player chooses one.
 * Patches are applied by the game itself, from its next start.
 */
object PatchManager {
    private const val CHOSEN_KEY = "officialPatchesChosen" // set by the player; only ever cleared by them

    private lateinit var context: Context
    @Volatile private var catalogPatches: List<OfficialPatch>? = null
    private val states = ConcurrentHashMap<String, State>()
    private val running = ConcurrentHashMap.newKeySet<String>()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /** Called on the main thread whenever a state changes. */
    val changed = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** The catalog entries the app ships with, for when the site can't be reached. */
    private val bundled: List<OfficialPatch> by lazy {
        runCatching {
            val root = GameSettings.context.assets.open("OfficialPatches.json")
                .use { JSONObject(it.readBytes().decodeToString()) }
            OfficialPatch.parseList(root.optJSONArray("patches"))
        }.getOrDefault(emptyList())
    }

    sealed class State {
        object WaitingForGame : State()
        object NotChosen : State()
        object Waiting : State()
        class Downloading(val fraction: Double) : State()
        object Installing : State()
        object Installed : State()
        class Failed(val why: String) : State()
    }

    /** Called with a line per event, for the diagnostics sheet. */
    var log: (String) -> Unit = {}

    var overMobileData: Boolean
        get() = GameSettings.defaults.bool("patchesOverMobileData")
        set(v) {
            GameSettings.defaults.set("patchesOverMobileData", v)
            log("Patches: download over mobile data ${if (v) "" else "off"}.")
            syncAll()
        }

    /** The catalog currently offered: the cached fetch, else the bundled list. */
    val offered: List<OfficialPatch>
        get() = catalogPatches ?: bundled

    /** Whether the player has chosen an optional patch. */
    fun isChosen(id: String): Boolean = chosen().contains(id)

    /** The version of a patch installed in Patches/, or null if there isn't one. */
    fun installedVersion(id: String): String? = runCatching {
        JSONObject(File(target(id), ".patch.json").readText()).getString("version")
    }.getOrNull()

    /** The words for "waiting for a connection", whichever kind the setting asks for. */
    val waitingText: String
        get() = tr(if (overMobileData) "Waiting for a connection" else "Waiting for Wi-Fi")

    /** Starts watching the network: a patch waiting on it continues the moment it appears. */
    fun start(appContext: Context) {
        context = appContext
        val manager = appContext.getSystemService(ConnectivityManager::class.java)
        // A grace window so a briefly-wobbling connection doesn't start what it then interrupts.
        runCatching {
            manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.postDelayed({ syncAll() }, 2000)
                }
            })
        }
    }

    /** Replaces the offered catalog after a fetch, then syncs. */
    fun remember(catalog: List<OfficialPatch>?) {
        if (catalog != null) catalogPatches = catalog
        syncAll()
    }

    fun state(id: String): State? = states[id]

    /** The status line for a patch's state. */
    fun statusText(patch: OfficialPatch): String {
        return when (val state = states[patch.id]) {
            State.Installed -> tr("Installed")
            is State.Downloading ->
                tr("Downloading, {arg0}%", (state.fraction * 100).toInt())
            State.Installing -> tr("Installing\u2026")
            is State.Failed -> tr("Will try again: {arg0}", state.why)
            State.NotChosen -> tr("Not downloaded")
            State.WaitingForGame -> tr("Waiting for the game files")
            State.Waiting -> when {
                installedVersion(patch.id) == patch.version -> tr("Installed")
                overMobileData -> tr("Waiting for a connection")
                else -> tr("Waiting for Wi-Fi")
            }
            null -> {
                val version = installedVersion(patch.id)
                when {
                    version == patch.version -> tr("Installed")
                    patch.optIn && !isChosen(patch.id) -> tr("Not downloaded")
                    else -> tr("Waiting")
                }
            }
        }
    }

    /** The plain-text status block, one line per offered patch. Localised. */
    fun summary(): String {
        val offered = offered
        if (offered.isEmpty()) return tr("No official patches right now")
        return offered.joinToString("\n") { "${tr(it.name)}: ${statusText(it)}" }
    }

    /** Re-evaluates every patch: download what's wanted and ready, wait where blocked, clean stale. */
    fun syncAll() {
        if (!::context.isInitialized) return
        for (patch in offered) sync(patch)

        // Clean folders for patches that are no longer offered.
        val known = offered.map { it.id }.toSet()
        for (name in folder.list() ?: emptyArray()) {
            if (name.startsWith(".") || name.endsWith(".partial") || name in known) continue
            if (catalogPatches == null) continue // never delete when we couldn't really read the catalog
            log("Patch $name: no longer offered; removed.")
            target(name).deleteRecursively()
            staging(name).deleteRecursively()
        }
    }

    private fun sync(patch: OfficialPatch) {
        if (patch.id in running) return
        if (!plainName(patch.id)) { set(patch.id, State.Failed(tr("the download stopped"))); return }
        if (installedVersion(patch.id) == patch.version) { set(patch.id, State.Installed); return }
        if (patch.optIn && !isChosen(patch.id)) { set(patch.id, State.NotChosen); return } // only what the player chose
        if (GameFolder.found == null) { set(patch.id, State.WaitingForGame); return } // the game first
        if (metered()) { set(patch.id, State.Waiting); return } // a metered network the player hasn't allowed
        running += patch.id
        Thread({
            try { download(patch) } finally { running -= patch.id }
        }, "patch-${patch.id}").start()
    }

    /** Marks an optional patch as chosen by the player and starts fetching it. */
    fun choose(patch: OfficialPatch) {
        setChosen(patch.id, true)
        log("Patch ${patch.id}: chosen by the player.")
        syncAll()
    }

    /** Removes an optional patch the player no longer wants: its folder goes, nothing is fetched. */
    fun remove(patch: OfficialPatch) {
        setChosen(patch.id, false)
        if (!plainName(patch.id)) return
        cancelled += patch.id
        Thread {
            while (patch.id in running) Thread.sleep(100)
            target(patch.id).deleteRecursively()
            staging(patch.id).deleteRecursively()
            cancelled.remove(patch.id)
            log("Patch ${patch.id}: removed by the player.")
            set(patch.id, State.NotChosen)
        }.start()
    }

    private fun download(patch: OfficialPatch) {
        val staging = staging(patch.id).also { it.mkdirs() }
        try {
            // A previous run's files for this same version are kept (resume across a dropped
            // connection, or across the app being closed); anything from another version is discarded.
            val marker = File(staging, ".done.json")
            val done = runCatching { JSONObject(marker.readText()) }.getOrNull()
            if (done?.optString("version") != patch.version) {
                staging.deleteRecursively().also { staging.mkdirs() }
                // The marker keeps what this version's try leaves, a partial file or archive, for the next.
                marker.writeText(JSONObject().put("version", patch.version).put("files", JSONArray()).toString())
            }
            val doneSet = runCatching {
                val arr = JSONObject(marker.readText()).getJSONArray("files")
                (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
            }.getOrElse { mutableSetOf() }

            log("Patch ${patch.id} ${patch.version}: downloading${if (doneSet.isNotEmpty()) " (${doneSet.size} files already here)" else ""}.")

            if (patch.files.isNotEmpty()) {
                // Per-file: resumable between files, byte-verified per file.
                var downloaded = patch.files.filter { it.path in doneSet }.sumOf { it.size }
                for (f in patch.files) {
                    if (f.path in doneSet) continue
                    val file = File(staging, f.path)
                    if (!file.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
                        throw IllegalStateException("${f.path} isn't inside the patch")
                    }
                    file.parentFile?.mkdirs()
                    val partial = File("${file.path}.download")
                    val base = downloaded
                    fetch(patch.id, f.url, partial, f.size) { got ->
                        set(patch.id, State.Downloading((base + got).toDouble() / maxOf(1L, patch.size)))
                    }
                    if (partial.length() != f.size || sha256(partial) != f.sha256) {
                        partial.delete()
                        throw IllegalStateException("${f.path} didn't check out")
                    }
                    file.delete()
                    partial.renameTo(file)
                    doneSet += f.path
                    downloaded += f.size
                    marker.writeText(JSONObject().put("version", patch.version).put("files", JSONArray(doneSet.toList())).toString())
                }
            } else if (patch.url != null) {
                val archive = File(staging, ".patch.zip")
                fetch(patch.id, patch.url, archive, patch.size) { got ->
                    set(patch.id, State.Downloading(got.toDouble() / maxOf(1L, patch.size)))
                }
                if (patch.sha256 != null && sha256(archive) != patch.sha256) {
                    archive.delete()
                    throw IllegalStateException("the archive didn't check out")
                }
                set(patch.id, State.Installing)
                java.util.zip.ZipInputStream(archive.inputStream().buffered()).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val relative = entry.name.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
                        if (entry.isDirectory || relative.isEmpty() || relative.contains("..")) continue
                        val file = File(staging, relative.joinToString("/")).apply { parentFile?.mkdirs() }
                        file.outputStream().use { zip.copyTo(it) }
                    }
                }
                archive.delete()
            }

            // Install: record the version, then move the folder over the old one (old version is
            // safe until this rename lands).
            set(patch.id, State.Installing)
            marker.delete()
            File(staging, ".patch.json").writeText(
                JSONObject().put("id", patch.id).put("version", patch.version).toString(),
            )
            target(patch.id).deleteRecursively()
            if (!staging.renameTo(target(patch.id))) throw IllegalStateException("couldn't move the patch into place")

            log("Patch ${patch.id} ${patch.version}: installed; the game uses it from its next start.")
            set(patch.id, State.Installed)
        } catch (e: Exception) {
            if (patch.id in cancelled) return
            val why = if (e is IOException) { tr("the download stopped") } else e.message ?: e.javaClass.simpleName
            log("Patch ${patch.id}: ${e.javaClass.simpleName}: ${e.message}")
            // A network change, not a failure: wait quietly and let syncAll() pick it up.
            set(patch.id, if (e is MeteredException) State.Waiting else State.Failed(why))
        }
    }

    /** Downloads [url] into [out], continuing from its current length when the server allows ranges. */
    private fun fetch(id: String, url: String, out: File, size: Long, progress: (Long) -> Unit) {
        var got = minOf(out.length(), size)
        if (got == size && size > 0) return // already complete
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000; readTimeout = 30_000
            setRequestProperty("User-Agent", "AlreVo/${Theme.appVersion} (Android)")
            if (got > 0) setRequestProperty("Range", "bytes=$got-")
        }
        try {
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_OK) got = 0 // a server that ignored the range: start over
            else if (code != HttpURLConnection.HTTP_PARTIAL) throw IOException("HTTP $code")
            java.io.FileOutputStream(out, got > 0).use { dst ->
                val src = conn.inputStream
                val buffer = ByteArray(64 * 1024)
                var lastReport = 0L
                while (id !in cancelled) {
                    val n = src.read(buffer)
                    if (n < 0) return
                    dst.write(buffer, 0, n)
                    got += n
                    val now = System.currentTimeMillis()
                    if (now - lastReport > 500) {
                        lastReport = now
                        progress(got)
                        if (metered()) throw MeteredException()
                    }
                }
                throw InterruptedException()
            }
        } finally {
            conn.disconnect()
        }
    }

    private class MeteredException : Exception("")

    /** Optional patches the player chose, persisted across launches. */
    private fun chosen(): Set<String> =
        (GameSettings.defaults.string(CHOSEN_KEY) ?: "").split('\n').filter { it.isNotEmpty() }.toSet()

    /** Whether downloading now would use a metered network the setting doesn't allow. */
    private fun metered(): Boolean = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Mobile data only counts as allowed when the player said yes and background data isn't restricted.
        cm.isActiveNetworkMetered && (!overMobileData
            || cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
    }.getOrDefault(false)

    private val folder: File
        get() = File(Paths.documents, "Patches")

    private fun target(id: String): File {
        require(plainName(id)) { "not a patch name: $id" }
        return File(folder, id)
    }
    private fun staging(id: String): File {
        require(plainName(id)) { "not a patch name: $id" }
        return File(folder, "$id.partial")
    }

    /** Whether [id] names a single entry directly inside Patches/. */
    private fun plainName(id: String): Boolean =
        id.isNotEmpty() && id != "." && id != ".." && '/' !in id && '\\' !in id && '\u0000' !in id

    private fun setChosen(id: String, on: Boolean) {
        val set = chosen().toMutableSet()
        if (on) set += id else set -= id
        GameSettings.defaults.set(CHOSEN_KEY, set.joinToString("\n"))
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun set(id: String, state: State) {
        states[id] = state
        main.post { changed.toList().forEach { it() } }
    }
}
