package site.alrevo.app

import android.app.Application
import android.util.Log
import java.io.File
import kotlin.concurrent.thread

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Version shown in the app, read from the installed package.
        BuildConfigVersion.name = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "?"
        // Runs before the crash handler is installed, because that handler writes into
        // Paths.documents.
        Paths.init(this)
        GameFiles.appContext = this

        // Write the stack trace of an uncaught JVM exception to Documents,
        // then hand it on to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                File(Paths.documents, "last-crash.txt").writeText(
                    "Thread ${thread.name}: ${Log.getStackTraceString(throwable)}")
            }
            previous?.uncaughtException(thread, throwable)
        }

        GameSettings.init(this)
        AppLanguage.init(this)
        MenuStyle.init(this)
        Pictures.init(this)
        // Applied once here and again from the loader thread after Engine.load returns.
        GameSettings.applyExperimentalSwitches()
        // The game folder, the install, the torrent session, the game-file server, the preload,
        // the patches and the mods' keys write to the app's log; the torrent manager starts with
        // the app, so its Game files row and sharing are there.
        val log: (String) -> Unit = { Log.i("AlreVo", it) }
        GameFolder.log = log
        GameInstall.log = log
        TorrentManager.log = log
        AssetServer.log = log
        AssetPreloader.log = log
        PatchManager.log = log
        ModKeys.log = log
        TorrentManager.start(this)
        // Watches the network for the official patches; they sync once the catalog is read.
        PatchManager.start(this)
        // Load the engine off the main thread, then apply the switches again.
        thread(name = "engine-load") {
            Engine.load()
            GameSettings.applyExperimentalSwitches()
            // The mods' key remaps live in the engine's key layer, so they are pushed once it is loaded.
            ModKeyRemap.apply()
        }
    }
}
