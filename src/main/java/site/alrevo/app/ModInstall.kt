/*
 * Copies a picked file into the cache on a worker thread, unpacks it and plans it against an index
 * loaded from the found game folder's manifest, then posts the result to the main thread for
 * confirmation. The plan writes nothing until the Install button is tapped. Every shown outcome
 * deletes the unpacked folder and calls done, whether the user confirms or cancels, the plan is
 * empty, or copying, unpacking or planning failed.
 */
package site.alrevo.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File

/** Installs a mod from a picked file: copy, unpack, plan, confirm. */
object ModInstall {

    /**
     * Results from the worker thread are posted through this handler, so alerts are raised on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun confirm(host: SettingsHost, plan: ModInstaller.Plan, folder: File, done: () -> Unit) {
        val summary = ArrayList<String>()
        // At most 12 planned items are listed; for example, 15 items give 12 lines plus "…and 3
        // more".
        summary += plan.items.take(12).map {
            "• ${it.target.substringAfterLast('/')} → ${it.note}"
        }
        if (plan.items.size > 12) summary += tr("…and {arg0} more", plan.items.size - 12)
        if (plan.skipped.isNotEmpty()) {
            summary += ""
            summary += tr("Not installed:")
            // Only the first 8 skipped files are listed, with no count of the rest.
            summary += plan.skipped.take(8).map { (file, reason) ->
                "• ${file.substringAfterLast('/')}: $reason"
            }
        }
        // An empty plan offers only OK, and the unsupported flag picks which explanation follows
        // the summary.
        if (plan.items.isEmpty()) {
            val title = tr(
                if (plan.unsupported) "This mod can't run on iPhone"
                else "Nothing to install",
            )
            val why =
                if (plan.unsupported)
                    tr("It needs something that only runs on a Windows PC, or it was made for another version of the game. The guide lists what works.")
                else
                    tr("The app couldn't tell where this mod's files go. See the guide for putting files in the Mods folder by hand.")
            host.alert(MenuAlert(title, summary.joinToString("\n") + "\n\n" + why,
                listOf(tr("OK") to {
                    folder.deleteRecursively()
                    done()
                })))
            return
        }
        host.alert(MenuAlert(tr("Install \"{arg0}\"?", plan.name),
            // Nothing has been copied yet: the plan is only data until
            // it is confirmed.
            summary.joinToString("\n"),
            listOf(
                tr("Cancel") to {
                    folder.deleteRecursively()
                    done()
                },
                tr("Install") to {
                    // A failed install is shown as an alert, yet the unpacked folder is still
                    // removed and done still runs.
                    runCatching { ModInstaller.install(plan) }.onFailure { show(host, it) }
                    folder.deleteRecursively()
                    done()
                },
            )))
    }

    private fun show(
        host: SettingsHost,
        error: Throwable,
        title: String = tr("Couldn't install the mod"),
    ) = host.alert(MenuAlert(
        title,
        error.message ?: tr("The file can't be opened."),
        listOf(tr("OK") to {}),
    ))

    /** Copies the picked file into the cache, unpacks and plans it in
     *  the background, then asks before installing. */
    fun install(host: SettingsHost, uri: Uri, done: () -> Unit) {
        val resolver = GameSettings.context.contentResolver
        // The provider's display name is tried first, then the Uri's last path segment, then
        // "mod". This name goes into the cache file name and is passed to unpack and plan.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "mod"
        Thread {
            // The nanoTime part keeps repeated picks of the same name from sharing one cache file.
            val copy = File(Paths.cache, "mod-download-${System.nanoTime()}-${name.substringAfterLast('/')}")
            // Set as soon as unpacking returns, so the failure path can delete the folder if
            // planning throws afterwards.
            var unpacked: File? = null
            val outcome = runCatching {
                val input = resolver.openInputStream(uri)
                    ?: throw ModInstaller.InstallError(tr("The file can't be opened."))
                input.use { source -> copy.outputStream().use(source::copyTo) }
                val folder = ModInstaller.unpack(copy, name).also { unpacked = it }
                // Without a found game folder the index loads from nothing.
                val found = GameFolder.found
                val gameIndex = ModInstaller.GameIndex.load(
                    found?.let { GameFiles.manifestFor(it) },
                )
                folder to ModInstaller.plan(folder, name, gameIndex)
            }
            // The downloaded archive is deleted whether or not it unpacked; the unpacked folder
            // too when planning failed.
            copy.delete()
            if (outcome.isFailure) unpacked?.deleteRecursively()
            main.post {
                outcome
                    .onSuccess { (folder, plan) -> confirm(host, plan, folder, done) }
                    .onFailure {
                        show(host, it)
                        done()
                    }
            }
        }.start()
    }

    /** Installs a local file through the same path as a picked one. */
    fun installFile(host: SettingsHost, file: File, done: () -> Unit) {
        // A file Uri goes through the same resolver query and copy as a picked document.
        install(host, Uri.fromFile(file), done)
    }
}
