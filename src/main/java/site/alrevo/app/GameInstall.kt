package site.alrevo.app

import android.os.Handler
import android.os.Looper
import android.os.StatFs
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/// Decimal file sizes: GB, MB, KB or bytes.
private fun sizeText(b: Long): String = when {
    b >= 1_000_000_000 -> "%.1f GB".format(b / 1e9)
    b >= 1_000_000 -> "%.1f MB".format(b / 1e6)
    b >= 1_000 -> "%.0f KB".format(b / 1e3)
    else -> "$b bytes"
}

/**
 * Installs the game from a link, a local archive or a torrent into
 * [installFolder]. The archive is unpacked as it is read, and the result is
 * checked against the game's file list before the install counts as done.
 *
 * A stopped install resumes from the archive byte recorded for it (remote
 * archives via a range request, local ones by seeking), or else from the
 * start of the archive, skipping the files already unpacked.
 */
object GameInstall {
    sealed class Source {
        class Link(
            val url: String,
            val headers: Map<String, String> = emptyMap(),
            val sourceID: String? = null,
        ) : Source()

        class Archive(val file: File, val ownedByApp: Boolean) : Source()

        /**
         * Downloads the game through [TorrentManager] into the install
         * folder. Runs in the background: watch [TorrentManager].
         */
        object Torrent : Source()
    }

    sealed class State {
        object Idle : State()
        class Running(val update: Update) : State()
        class Finished(val error: InstallError?) : State()
    }

    data class Update(val title: String, val detail: String, val fraction: Double?)

    /** A stopped install we can continue. */
    class Resumable(
        /** Unpacking progress against the size recorded in game files, 0...1. */
        val fraction: Double,
        val url: String?,
        val archive: String?,
        /** A torrent download, watchable in TorrentManager. */
        val torrent: Boolean = false,
    )

    @Volatile
    var state: State = State.Idle
        private set

    var log: (String) -> Unit = {}

    val changed = mutableListOf<() -> Unit>()

    /** Where the game is installed: Documents/GTA V. */
    val installFolder: File get() = File(Paths.documents, "GTA V")

    private val main = Handler(Looper.getMainLooper())

    /**
     * Listeners always run on the main thread. Iterating over a copy lets a listener add or remove
     * itself while the others are called.
     */
    private fun notifyChanged() = main.post { changed.toList().forEach { it() } }

    /**
     * Callable from any thread: the job and torrent callbacks set state off the main thread.
     */
    internal fun set(next: State) {
        state = next
        notifyChanged()
    }

    /**
     * Whether an install is running right now. The job lives in this
     * object, so it keeps running while the game page is closed.
     */
    val isRunning: Boolean get() = state is State.Running

    /** A stopped install to continue, worth more than nothing. */
    fun resumable(): Resumable? {
        // A record counts as resumable only once a file finished or a header offset was saved; a
        // record saved before the first file alone is not offered.
        Record.load(installFolder)?.let { record ->
            if (record.filesDone > 0 || record.offset > 0) {
                /**
                 * Example: 12,000,000,000 bytes extracted of 48,000,000,000 listed gives 0.25.
                 * With no listed size the fraction is 0.
                 */
                val fraction = if (record.manifestBytes > 0)
                    record.extracted.toDouble() / record.manifestBytes else 0.0
                return Resumable(fraction, record.url, record.archive)
            }
        }
        // A stopped torrent download can be continued too.
        TorrentManager.unfinishedDownload?.let { fraction ->
            return Resumable(fraction, null, null, torrent = true)
        }
        return null
    }

    /** Once the result was shown: go back to plain "Get the game". */
    fun acknowledge() {
        if (state is State.Finished) {
            state = State.Idle
            notifyChanged()
        }
    }

    /** Stops the running download or install; what was unpacked stays for resuming. */
    fun cancel() {
        // A torrent download is stopped through TorrentManager; any other install is stopped
        // through its job.
        if (TorrentManager.mode == TorrentManager.Mode.DOWNLOADING) {
            TorrentManager.cancelDownload()
        } else {
            job?.cancel()
        }
    }

    @Volatile
    private var job: Job? = null

    /**
     * Starts an install on its own thread. The job lives in this object,
     * not in the page showing it, so closing the game page does not stop it.
     */
    fun start(source: Source) {
        // Only one install at a time; a second start while one is running is ignored.
        if (isRunning) return
        if (source is Source.Torrent) {
            // The file names inside the download come from the game's file list.
            val manifest = GameFiles.bundledManifest
                ?: GameFolder.found?.let { GameFiles.manifestFor(it) }
            val names = manifest?.let { GameFiles.entries(it) }?.map { it.first }.orEmpty()
            set(State.Running(Update(tr("Getting ready…"), "", null)))
            TorrentManager.download(installFolder, names,
                { set(State.Running(it)) }) { error ->
                    if (error == null) {
                        // Recognize the game folder off the main thread.
                        Thread {
                            GameFolder.findInAppFolder()
                            set(State.Finished(null))
                        }.start()
                    } else {
                        set(State.Finished(error))
                    }
                }
            return
        }
        val newJob = Job(source)
        job = newJob
        set(State.Running(Update(tr("Getting ready…"), "", null)))
        Thread(newJob::run, "GameInstaller").start()
    }

    private class Job(val source: Source) : Unpacker.Sink {
        private val destination = installFolder
        private val data = File(destination, "data")

        @Volatile
        var cancelled = false

        /**
         * One 1 MiB direct buffer is shared by the byte source and the unpacker for the whole job.
         */
        private val buffer = ByteBuffer.allocateDirect(1 shl 20)
        private lateinit var manifest: InstallManifest
        private lateinit var record: Record
        private var input: ByteSource? = null

        /** No file list in the app: everything under the game folder is kept. */
        private var layout = false

        /** Index of the file being written and where it ends up. */
        private var current: Pair<Int, File>? = null

        private var prefix: List<String>? = null
        private var gameBytes = 0L
        private var extracted = 0L
        private var filesDone = 0
        private var skipped = 0
        private var firstEntry = true
        private var expectedEntry: String? = null
        private var streamBase = 0L
        private var lastSave = 0L
        private var errorCode = 0
        private var errorMessage: String? = null
        private val started = System.currentTimeMillis()
        private var lastReport = 0L
        private val samples = ArrayDeque<Pair<Long, Long>>()

        fun cancel() {
            cancelled = true
            // The byte source is flagged too, so a read waiting on the network or disk stops as
            // well.
            input?.cancelled = true
        }

        /**
         * Compares the space the game still needs (plus 500 MB to spare)
         * with what the phone has free.
         */
        private fun checkSpace() {
            if (layout) {
                log("Space check skipped: no game file list in the app to size the game by.")
                return
            }
            set(State.Running(Update(tr("Checking free storage…"), "", null)))
            val installed = if (layout) {
                0L
            } else {
                manifest.files.sumOf { File(data, it.first).length() }
            }
            // Example: 60,000,000,000 bytes listed with 20,000,000,000 already in data gives
            // 40,000,000,000 + 500,000,000 needed.
            val needed = maxOf(0L, gameBytes - installed) + 500_000_000
            val free = runCatching {
                destination.mkdirs()
                StatFs(destination.path).availableBytes
            }.getOrDefault(Long.MAX_VALUE)
            log("Space check: need ${sizeText(needed)}, free ${sizeText(free)}")
            if (free < needed) {
                throw InstallError(
                    "notEnoughSpace",
                    tr(
                        "Not enough free storage. Installing needs {arg0} free (the game unpacked, plus 500 MB to spare), but this phone has {arg1}. Free up {arg2} more and try again.",
                        sizeText(needed), sizeText(free), sizeText(needed - free)
                    )
                )
            }
        }

        private fun log(line: String) = GameInstall.log(line)

        /**
         * Where the game sits inside the archive, once, and the file it is
         * (listed) or should become (unknown) for an archive path.
         */
        private fun match(parts: List<String>): Pair<Int, String>? {
            // Once the prefix is fixed, a path must start with it (case-insensitive) and go
            // deeper, or it is skipped.
            val common = prefix
            if (common != null) {
                if (parts.size <= common.size) return null
                for (i in common.indices)
                    if (!parts[i].equals(common[i], ignoreCase = true)) return null
                val relative = parts.drop(common.size).joinToString("/")
                if (layout) return Pair(-1, relative)
                val file = manifest.index(relative) ?: return null
                return Pair(file, manifest.files[file].first)
            }
            // The first entry that matches at some depth fixes the prefix for the rest of the
            // archive. Anything under a __MACOSX folder never matches.
            for (i in parts.indices) {
                if (parts.take(i).any { it == "__MACOSX" }) return null
                val rest = parts.drop(i)
                val relative = rest.joinToString("/")
                val found: Int = (if (layout) {
                    // Without a file list: everything from the folder holding
                    // x64 and common down belongs to the game, and so does the
                    // archive's own data/manifest.json.
                    when {
                        i < parts.size - 1 &&
                            parts[i].lowercase() in setOf("x64", "common") -> -1
                        i == parts.size - 1 && parts[i] == "manifest.json" &&
                            parts.getOrNull(i - 1)?.lowercase() == "data" -> -1
                        else -> null
                    }
                } else {
                    manifest.index(relative)
                }) ?: continue
                val folder = parts.take(i)
                prefix = folder
                record.prefix = folder.joinToString("/")
                log("Game found in the archive at \"${record.prefix}\"")
                return Pair(found, if (found >= 0) manifest.files[found].first else relative)
            }
            return null
        }

        fun run() {
            log("GameInstaller: ${Unpacker.version()}")
            var error: InstallError? = null
            try {
                install()
            } catch (e: InstallError) {
                error = e
            } catch (e: Exception) {
                error = InstallError("writeFailed", tr("The install failed: {arg0}", e.message ?: e.javaClass.simpleName))
            }
            input?.close()
            // A cancel usually surfaces as another error, for example the InterruptedException
            // from entry(); it is reported as "cancelled".
            if (cancelled && error != null) {
                error = InstallError("cancelled", tr("The install was cancelled."))
            }
            if (error != null) {
                // What is on disk stays as a resume point, unless the install
                // finished and failed its own check.
                if (::record.isInitialized && error.kind != "verificationFailed") {
                    record.extracted = extracted
                    record.filesDone = filesDone
                    record.save(destination)
                } else {
                    Record.remove(destination)
                }
                // A half-written entry is never kept: the resumed entry is written again from its
                // header.
                File(destination, ".partial").deleteRecursively()
                log("Install failed: $error")
            }
            set(State.Finished(error))
        }

        private fun install() {
            val manifestFile = GameFiles.bundledManifest
            val loaded = manifestFile?.let { InstallManifest.load(it) }
            layout = loaded == null
            manifest = loaded ?: InstallManifest(emptyList())
            if (layout) {
                log("No game file list in the app: unpacking everything under the folder that holds x64 and common, then checking it against the archive's own manifest.json.")
            } else {
                log("Game file list: ${manifest.files.size} files, ${sizeText(manifest.totalBytes)}")
            }
            // Without a file list, progress is measured against this fixed size, and the fraction
            // is capped at 1.0 in report().
            gameBytes = if (layout) 45_000_000_000L else manifest.totalBytes
            // mkdirs() is false for a folder that already exists, so only a missing folder is an
            // error.
            if (!data.mkdirs() && !data.isDirectory)
                throw InstallError("writeFailed", tr("The game folder could not be created."))

            val (url, files) = when (val s = source) {
                is Source.Link -> Pair(s.url, null)
                is Source.Archive -> Pair(null, ArchiveParts.resolve(s.file))
                // start() hands torrents to TorrentManager and returns, so a Job never gets one.
                Source.Torrent -> error("A torrent download goes through TorrentManager")
            }

            val entries = files
            // Local archives are identified by the name of the first part and the size of all
            // parts together.
            val archiveName = entries?.first()?.name
            val archiveSize = entries?.sumOf { it.length() }
            record = Record(url, archiveName, archiveSize, null, null, null, manifest.files.size, manifest.totalBytes)

            val previous = Record.load(destination)
            var resumeOffset = 0L
            // A changed link is accepted: the server's size and ETag decide
            // whether it still serves the same file.
            if (previous != null && (previous.filesDone > 0 || previous.offset > 0) &&
                previous.manifestFiles == record.manifestFiles &&
                previous.manifestBytes == record.manifestBytes &&
                (previous.url == record.url || (previous.url != null && record.url != null)) &&
                previous.archive == record.archive &&
                (previous.archiveBytes == null || record.archiveBytes == null ||
                    previous.archiveBytes == record.archiveBytes)
            ) {
                if (previous.url != record.url) {
                    log("The link is different from the earlier install's; continuing only if the server reports the same file (size, ETag).")
                    previous.url = record.url
                }
                var keptFiles = 0
                var keptBytes = 0L
                var broken = 0
                // A recorded file survives only if its index is still in the list and its size on
                // disk equals the listed size.
                val survivors = previous.done.filter { file ->
                    val size = manifest.files.getOrNull(file)?.second ?: return@filter false
                    val exists = File(data, manifest.files[file].first).length() == size
                    if (exists) {
                        keptFiles++
                        keptBytes += size
                    } else {
                        broken++
                    }
                    exists
                }
                previous.done.clear()
                previous.done.addAll(survivors)
                record = previous
                extracted = keptBytes
                filesDone = keptFiles
                // Continue a ZIP at the recorded header offset; if a recorded
                // file is damaged, read from the start so it gets written again.
                if (previous.isZip && previous.offset > 0 && broken == 0 &&
                    (url == null || previous.rangeSupported != false)
                ) {
                    resumeOffset = previous.offset
                    expectedEntry = previous.nextEntry
                    log("Continuing the stopped install from archive byte ${previous.offset} (entry \"${previous.nextEntry}\"), $keptFiles files (${sizeText(keptBytes)}) already unpacked.")
                } else {
                    record.offset = 0
                    record.nextEntry = null
                    log("Continuing the stopped install from the start of the archive; $keptFiles files (${sizeText(keptBytes)}) already unpacked are not written again.")
                }
                // An empty prefix means the game sits at the archive's root.
                previous.prefix?.let {
                    // An empty prefix becomes an empty list, so every path matches from its first
                    // component.
                    prefix = if (it.isEmpty()) emptyList() else InstallManifest.components(it)
                }
            } else if (previous != null) {
                log("An earlier install was of something else; starting from the beginning.")
                Record.remove(destination)
            }
            // Without a file list nothing recorded can be checked: unpack
            // everything again.
            if (layout) {
                // Resume without a file list still streams from the saved offset if there is one;
                // only the done set and counters restart.
                record.done.clear()
                filesDone = 0
                extracted = 0L
            }

            streamBase = resumeOffset
            input = when (val s = source) {
                is Source.Link -> {
                    val link = runCatching { URL(url!!) }.getOrElse {
                        throw InstallError("httpError", tr("The link must start with http:// or https://."))
                    }
                    // The earlier size and ETag go along only for an offset resume, so the server
                    // can be checked to still serve the same file.
                    RemoteSource(link, resumeOffset, buffer,
                        record.filesDone > 0 || resumeOffset > 0,
                        if (resumeOffset > 0) previous?.archiveBytes else null,
                        if (resumeOffset > 0) previous?.etag else null,
                        s.headers) { line -> log(line) }
                }
                is Source.Torrent -> error("A torrent download goes through TorrentManager")
                is Source.Archive -> LocalSource(files!!, resumeOffset, buffer)
            }

            // The archive streams straight into the unpacker: nothing is kept
            // of it beyond the partial file of the current entry.
            checkSpace()
            // A cancel during the space check or setup ends here, before any entry is read.
            if (cancelled) throw InstallError("cancelled", tr("The install was cancelled."))

            // First marker on the phone, in case it runs out of space before
            // the first file.
            record.save(destination)

            (input as? RemoteSource)?.begin()

            report(force = true)
            // Results: 0 finished, -3 write failure, -1 the input stopped, 1 cancelled; anything
            // else is an archive error.
            val result = Unpacker.run(input!!, this, buffer)
            (input as? RemoteSource)?.let {
                record.etag = it.etag
                record.lastModified = it.lastModified
                record.rangeSupported = it.rangeSupported
                record.archiveBytes = it.total
            }

            // errorCode 28 from the unpacker is reported as out of space; any other write failure
            // as writeFailed.
            if (result == -3) {
                throw InstallError(
                    if (errorCode == 28) "outOfSpace" else "writeFailed",
                    if (errorCode == 28)
                        tr("The phone ran out of storage while unpacking. Free up space, then tap Continue the download: it continues where it stopped.")
                    else tr("A game file could not be written: {arg0}", errorMessage ?: "?"),
                    errorMessage
                )
            }
            if (result == -1) {
                throw input!!.failure ?: InstallError("networkLost", tr("The archive stopped part way."))
            }
            if (result == 1) throw InstallError("cancelled", tr("The install was cancelled."))
            if (result != 0) {
                // errorCode -1 is reported as a password-protected archive.
                if (errorCode == -1) {
                    throw InstallError("passwordProtected", tr("The archive is protected with a password. Unpack it on a computer, or get an archive without one."))
                }
                // Nothing matched and nothing was written: the input is treated as not an archive
                // at all, rather than a damaged one.
                throw if (prefix == null && filesDone == 0)
                    InstallError("notAnArchive", tr("That isn't a game archive the app can read (zip, rar or 7z)."), errorMessage)
                else
                    InstallError("corrupted", tr("The archive is damaged ({arg0}). Download it again.", errorMessage ?: "?"), errorMessage)
            }
            if (prefix == null) {
                throw InstallError("noGameFiles", tr("The archive has no game files in it (no folder with the game's x64 and common folders)."))
            }

            set(State.Running(Update(tr("Checking every file…"), "", 1.0)))
            // The bundled file list goes next to the game as data/manifest.json.
            if (!layout) {
                // The bundled list is copied in before the check, so the check reads the same list
                // that sized the install.
                GameFiles.bundledManifest?.copyTo(File(data, "manifest.json"), overwrite = true)
            }
            val verification = GameFiles.check(data)
            if (!verification.isComplete) {
                // A finished but incomplete install leaves no resume point; run() removes the
                // record for this error kind as well.
                Record.remove(destination)
                throw InstallError(
                    "verificationFailed",
                    verification.explanation.second,
                    verification.details.lines().take(10).joinToString("; ")
                )
            }

            Record.remove(destination)
            File(destination, ".partial").deleteRecursively()
            // An archive the app owns is not needed once the game is
            // verified; its parts go with it. A user-chosen file stays.
            (source as? Source.Archive)?.let { a ->
                if (a.ownedByApp) {
                    files?.forEach { it.delete() }
                }
            }
            log(
                "Install finished: $filesDone files, ${sizeText(extracted)} in ${(System.currentTimeMillis() - started) / 1000} s; read ${sizeText(input!!.position)}" +
                    ((input as? RemoteSource)?.let { r -> "; ${r.retries} retries" } ?: "")
            )
            (source as? Source.Link)?.sourceID?.let { GameFileCatalog.report(it) }
            // Look for the game in the install folder now.
            GameFolder.findInAppFolder()
        }

        override fun entry(
            path: String, size: Long, kind: Int, encrypted: Boolean,
            headerStart: Long, format: String?,
        ): String? {
            // Caught in run() as a plain exception, then reported as "cancelled" because the flag
            // is set.
            if (cancelled) throw InterruptedException()
            // This is set only while no format is recorded, so a resumed record keeps its format
            // and isZip.
            if (record.format.isEmpty()) {
                record.format = format.orEmpty()
                record.isZip = headerStart >= 0 || format?.startsWith("ZIP") == true
                log("Archive format: $format")
            }
            val first = firstEntry
            firstEntry = false
            // Only the first entry after an offset resume is checked against the saved entry name.
            if (first && streamBase > 0) {
                val expected = expectedEntry
                if (expected != null && expected != path) {
                    // The range after the remembered offset is not the
                    // archive continuing: guessing further would unpack
                    // the wrong files in the end.
                    Record.remove(destination)
                    throw InstallError(
                        "corrupted",
                        tr("The archive doesn't continue where the stopped install was. Start the download again."),
                        "\"$path\" at byte $streamBase, expected \"$expected\""
                    )
                }
            }
            // Example: a stream resumed at byte 1,000,000 with this header 4,096 bytes into the
            // stream saves offset 1,004,096.
            if (headerStart >= 0) {
                // Remember the archive byte of this header: a later resume
                // with the same archive starts streaming from here.
                record.offset = streamBase + headerStart
                record.nextEntry = path
            }
            // Only kind 0 entries are written. Other kinds still moved the resume offset above.
            if (kind != 0) return null

            val parts = InstallManifest.components(path)
            // A path the manifest refuses is skipped, not written anywhere.
            if (parts == null) {
                log("Refused unsafe path in archive: $path")
                return null
            }
            val target = match(parts)
            if (target == null) {
                skipped++
                return null
            }
            // The password check comes after matching, so an encrypted entry outside the game is
            // skipped instead of failing the install.
            if (encrypted) {
                throw InstallError(
                    "passwordProtected",
                    tr("The archive is protected with a password. Unpack it on a computer, or get an archive without one.")
                )
            }
            val (index, relative) = target

            // Already unpacked and the size matches: stream past without
            // writing. A file that is there with the wrong size is written
            // again.
            if (index >= 0) {
                // Files without an index (-1, no file list) are never skipped here.
                if (record.done.contains(index)) {
                    val actual = File(data, relative).length()
                    if (actual == manifest.files[index].second) return null
                }
            }

            val output = File(data, relative)
            output.parentFile?.mkdirs()
            current = Pair(index, output)
            // Every entry is written to .partial/current first and renamed
            // into place when it is done.
            File(destination, ".partial").mkdirs()
            // Nothing reaches the target name until done() renames it, so an interrupted entry
            // never looks finished.
            return File(destination, ".partial/current").path
        }

        override fun wrote(bytes: Long): Boolean {
            extracted += bytes
            report()
            return !cancelled
        }

        override fun done(path: String?, written: Long): Boolean {
            // No current file means entry() returned null for it and nothing was written.
            val selected = current ?: return !cancelled
            current = null
            val (index, target) = selected
            val partial = File(destination, ".partial/current")
            // A size that differs from the list is only logged; the final
            // check decides.
            if (index >= 0 && written != manifest.files[index].second) {
                log("Size differs from the game's list: ${manifest.files[index].first} is $written bytes, the list says ${manifest.files[index].second}")
            }
            // The old file is deleted first, so the rename does not run into an existing file.
            target.delete()
            if (!partial.renameTo(target)) {
                errorMessage = "rename " + target.path
                // Returning false stops the unpacker; errorMessage names the failed rename.
                return false
            }
            filesDone++
            if (index >= 0) record.done.add(index)
            val now = System.currentTimeMillis()
            // The record is saved at most every 3 seconds. Files finished since the last save are
            // not in it and get written again on resume.
            if (now - lastSave > 3_000) {
                lastSave = now
                record.extracted = extracted
                record.filesDone = filesDone
                record.save(destination)
            }
            return !cancelled
        }

        override fun error(message: String, code: Int) {
            errorMessage = message
            errorCode = code
        }

        private fun report(force: Boolean = false) {
            val now = System.currentTimeMillis()
            if (!force && now - lastReport < 500) return
            lastReport = now
            // The speed under the bar is an average over the last 8 seconds,
            // so it does not jump with every report.
            samples.addLast(Pair(now, extracted))
            // At least two samples are always kept; older ones drop out after 8 seconds.
            while (samples.size > 2 && now - samples.first().first > 8_000) samples.removeFirst()
            val (spanStart, spanBytes) = samples.first()
            val span = now - spanStart
            // Example: 80,000,000 bytes over 8,000 ms is 10,000,000 bytes per second. No speed is
            // shown until the span passes 1 second.
            val speed = if (span > 1_000) (extracted - spanBytes) * 1000.0 / span else null
            val fraction = if (gameBytes > 0) minOf(1.0, extracted.toDouble() / gameBytes) else null

            val downloading = input is RemoteSource
            val title = tr(
                if (downloading) "Downloading and unpacking… {arg0}%" else "Unpacking… {arg0}%",
                ((fraction ?: 0.0) * 100).toInt()
            )
            val detail = mutableListOf(
                if (layout) tr("{arg0} unpacked · {arg1} files", sizeText(extracted), filesDone)
                else tr("{arg0} of {arg1} unpacked · {arg2} of {arg3} files", sizeText(extracted), sizeText(gameBytes), filesDone, manifest.files.size)
            )
            if (downloading) detail.add(tr("Downloaded {arg0}", sizeText(input!!.position)))
            if (speed != null && speed > 0 && !layout) {
                // Example: 6,000,000,000 bytes left at 10,000,000 bytes per second is 600 s, so 10
                // minutes. Never shown as less than 1.
                detail.add(tr("About {arg0} minutes left", maxOf(1L, ((gameBytes - extracted) / speed / 60).toLong())))
            }
            set(State.Running(Update(title, detail.joinToString("\n"), fraction)))
        }
    }

    /**
     * Progress and resume bookkeeping in one small JSON file in the install
     * folder (.install-record.json): the indexes of the finished files, the
     * archive it came from and where in it to continue.
     */
    private class Record(
        var url: String?,
        var archive: String?,
        var archiveBytes: Long?,
        /** The server's validators: the range only goes on if they still match. */
        var etag: String?,
        var lastModified: String?,
        var rangeSupported: Boolean?,
        var manifestFiles: Int,
        var manifestBytes: Long,
    ) {
        var done = sortedSetOf<Int>()
        var extracted = 0L
        var filesDone = 0
        /** Folder the game starts at in the archive. */
        var prefix: String? = null

        /** ZIP: resume exactly at the archive byte [offset] saved here. */
        var isZip = false
        var offset = 0L
        /** Name of the entry whose header sits at [offset]. */
        var nextEntry: String? = null

        /** The archive format as the unpacker names it. */
        var format = ""

        /**
         * The record is written to a .partial file and renamed, so a stop mid-write leaves the
         * last whole record. Failures to write are ignored.
         */
        fun save(folder: File) {
            val json = JSONObject()
                .put("url", url)
                .put("archive", archive)
                .put("archiveBytes", archiveBytes)
            json.put("etag", etag)
                .put("lastModified", lastModified)
                .put("rangeSupported", rangeSupported)
                .put("manifestFiles", manifestFiles)
                .put("manifestBytes", manifestBytes)
                .put("done", JSONArray(done.toList()))
                .put("extracted", extracted)
                .put("filesDone", filesDone)
                .put("prefix", prefix)  // "" when the game sits at the archive's root
                .put("isZip", isZip)
                .put("offset", offset)
                .put("nextEntry", nextEntry)
                .put("format", format)
            val target = File(folder, ".install-record.json")
            val partial = File(folder, ".install-record.json.partial")
            runCatching {
                folder.mkdirs()
                partial.writeText(json.toString())
                partial.renameTo(target)
            }
        }

        companion object {
            private fun JSONObject.optStringOrNull(name: String): String? =
                optString(name).takeIf { has(name) && !isNull(name) }

            /**
             * An unreadable, missing or incomplete record loads as null, the same as no record.
             */
            fun load(folder: File): Record? = runCatching {
                val json = JSONObject(File(folder, ".install-record.json").readText())
                val record = Record(
                    url = json.optStringOrNull("url"),
                    archive = json.optStringOrNull("archive"),
                    archiveBytes = if (json.isNull("archiveBytes")) null else json.optLong("archiveBytes"),
                    etag = json.optStringOrNull("etag"),
                    lastModified = json.optStringOrNull("lastModified"),
                    rangeSupported = if (json.isNull("rangeSupported") || !json.has("rangeSupported")) null else json.getBoolean("rangeSupported"),
                    manifestFiles = json.getInt("manifestFiles"),
                    manifestBytes = json.getLong("manifestBytes"),
                )
                val done = json.getJSONArray("done")
                for (i in 0 until done.length()) record.done.add(done.getInt(i))
                record.extracted = json.getLong("extracted")
                record.filesDone = json.getInt("filesDone")
                record.prefix = json.optStringOrNull("prefix")
                // Fields missing from a record fall back to false, 0 and an empty format, so such
                // a record resumes from the start.
                record.isZip = json.optBoolean("isZip")
                record.offset = json.optLong("offset")
                record.nextEntry = json.optStringOrNull("nextEntry")
                record.format = json.optString("format")
                record
            }.getOrNull()

            fun remove(folder: File) {
                File(folder, ".install-record.json").delete()
            }
        }
    }
}
