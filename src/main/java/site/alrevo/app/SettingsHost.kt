package site.alrevo.app

import android.net.Uri
import java.io.File

interface SettingsHost {
    val engineRunning: Boolean; val runningMode: GameMode
    fun pickFile(picked: (Uri) -> Unit)
    fun pickFiles(mime: String, picked: (List<Uri>) -> Unit)
    /**
     * The default bodies here and below do nothing, so a host overrides only what it handles.
     */
    fun pickFolder(picked: (Uri) -> Unit) {}
    fun openGameFiles()
    /**
     * Files are shared as generic binary data unless a type is given.
     */
    fun share(files: List<File>, mime: String = "application/octet-stream")
    fun showFolder(folder: File)
    fun close()
    fun alert(alert: MenuAlert)
    fun openURL(url: String)
    fun gameModeChanged() {}
    fun gameFilesChanged() {}
    fun askForFilesAccess() {}
    fun targetingChanged() {}
    fun resolutionChanged() {}
    fun controlsChanged() {}
    fun editLayout()
    fun editHUD(piece: String?)
    fun setMoney(amount: Int) {}                                              // set the player's money
    fun nativeCheat(action: NativeCheatAction) {}
    fun spawnVehicle(vehicle: SpawnVehicle, enter: Boolean) {}                // spawn a vehicle, optionally entering it
    fun storyCheat(cheat: StoryCheat) {}
    fun runOnMain(block: () -> Unit) {}                                       // run on the main thread
}
