package site.alrevo.app

import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.provider.DocumentsContract
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.text.NumberFormat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The one activity: the intro, then the welcome on a first start, then home and settings, and the game over them. */
class MainActivity : ComponentActivity(), SettingsHost {
    private val home = HomeState()
    private var intro by mutableStateOf(true)
    private var welcome by mutableStateOf(!Welcome.shown)
    private var settings by mutableStateOf(false)
    /** Settings open on this category, as from Home's files line and its Mods and Radio cards. */
    private var firstPage: String? = null
    private val installChanged: () -> Unit = { gameFilesChanged() }
    private var shownAlert by mutableStateOf<MenuAlert?>(null)
    /** Where the document picker's answer goes. */
    private var picked: (List<Uri>) -> Unit = {}
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { picked(listOf(it)) } }
    private val openDocuments = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> if (uris.isNotEmpty()) picked(uris) }
    private val openFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let { picked(listOf(it)) } }
    /** A run is on: the game's surface is on screen, and settings open over it. */
    private var playing by mutableStateOf(false)
    /** The run's surface, which captures the mouse. */
    private var gameView: SurfaceView? = null
    private var runLog: LogWriter? = null
    /** The run reached its world: its boot became stable. */
    private var stable = false
    private var lastHealth = 0L
    internal val handler = Handler(Looper.getMainLooper())
    /** A newer menu notice takes the token, so an older one's poll stops. */
    internal var noticeToken = 0
    private var menuNotice by mutableStateOf<String?>(null)
    internal fun setMenuNotice(notice: String?) { menuNotice = notice }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION") val display = windowManager.defaultDisplay
        Screen.maxRefreshRate = (display.supportedModes.maxOfOrNull { it.refreshRate } ?: display.refreshRate).roundToInt()
        display.mode.let {
            Screen.width = max(it.physicalWidth, it.physicalHeight)
            Screen.nativeHeight = min(it.physicalWidth, it.physicalHeight)
        }
        home.mapIndex = GameSettings.sandboxMap
        home.setMode(GameSettings.gameMode.ordinal, "", true)
        home.onMode = { GameSettings.gameMode = GameMode.entries[it] }
        home.onMap = { GameSettings.sandboxMap = it; home.mapIndex = it }
        home.onLink = ::openURL
        home.onSettings = { firstPage = null; settings = true }
        home.onFiles = ::openGameFiles
        home.onControls = { firstPage = tr("Controls"); settings = true }
        home.onOpenPage = { card -> firstPage = card.title; settings = true }
        home.onPlay = ::play
        home.onCustomTuning = { customTuning = true }
        getSystemService(PowerManager::class.java)?.addThermalStatusListener { Thermal.status = it }
        tuningLaunched()
        lookBackAtLastRun()
        // The files line and Play follow the folder check and a running install.
        GameFolder.ready = { runOnUiThread(::gameFilesChanged) }
        GameInstall.changed.add(installChanged)
        Thread { GameFolder.look(); runOnUiThread(::gameFilesChanged) }.start()
        // The background preload shows on Home's footer, and a wanted one goes on after a restart.
        AssetPreloader.changed = { home.preloadText = AssetPreloader.summary }
        AssetPreloader.resumeIfNeeded()
        // The usage statistics start, and the free-app warning, a newer release and an
        // announcement are looked up and shown once the intro and the welcome are over.
        Analytics.start(application)
        StartNotices.show(this) { home.onOpenPage(HomeState.Card.MODS) }
        inputManager.registerInputDeviceListener(watchControllers, handler)
        setContent {
            Box {
                when {
                    playing -> Box {
                        AndroidView({ SurfaceView(it).apply {
                            holder.addCallback(GameSurfaceCallback())
                            // A captured mouse's moves, buttons and wheel come here.
                            isFocusableInTouchMode = true
                            setOnCapturedPointerListener { _, event -> KeyboardMouse.pointer(event) }
                            gameView = this
                        } }, Modifier.fillMaxSize())
                        AndroidView(::touchOverlay, Modifier.fillMaxSize(), onRelease = { touchControls = null; controllerPad = null })
                        modKeys?.let { ModKeysOverlay(it) }
                        if (settings) SettingsScreen(this@MainActivity, firstPage)
                        // The menu notice sits under the settings, left of Back, on its own dark backing.
                        menuNotice?.let {
                            Box(Modifier.align(Alignment.BottomStart).windowInsetsPadding(WindowInsets.safeDrawing)
                                .padding(start = 12.dp, end = 140.dp, bottom = 6.dp).background(MenuStyle.header)
                                .padding(horizontal = 10.dp, vertical = 2.dp)) { Label(it, MenuStyle.body(14f)) }
                        }
                    }
                    intro -> IntroVideo { intro = false }
                    welcome -> WelcomeScreen { welcome = false }
                    settings -> SettingsScreen(this@MainActivity, firstPage)
                    else -> HomeScreen(home)
                }
                if (customTuning && !playing) CustomTuningPage(::startBenchmark) { customTuning = false; home.revision++ }
                editing?.invoke()
                shownAlert?.takeIf { !intro && !welcome }?.let { MenuAlertView(it) { shownAlert = null } }
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(run)
        handler.removeCallbacks(frame)
        GameInstall.changed.remove(installChanged)
        inputManager.unregisterInputDeviceListener(watchControllers)
        super.onDestroy()
    }

    /** Sharing the game files pauses while the app is in the background. */
    override fun onResume() {
        super.onResume()
        TorrentManager.foreground(true)
        foreground = true; runOrFrontChanged()
    }

    override fun onPause() {
        TorrentManager.foreground(false)
        // The queued statistics go out while the app leaves the screen.
        Analytics.flushSoon()
        foreground = false; runOrFrontChanged()
        super.onPause()
    }

    /**
     * Pad buttons: on home, left and right pick a card, A acts, LB and RB switch tabs. In menus B
     * goes back, and the first direction focuses the menu.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val button = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> HomeState.PAD_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> HomeState.PAD_RIGHT
            KeyEvent.KEYCODE_BUTTON_A -> HomeState.PAD_A
            KeyEvent.KEYCODE_BUTTON_L1 -> HomeState.PAD_LB
            KeyEvent.KEYCODE_BUTTON_R1 -> HomeState.PAD_RB
            else -> 0
        }
        val down = event.action == KeyEvent.ACTION_DOWN
        // In the game, Back and the pad's Start open settings over it.
        if (playing && !settings && (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_BUTTON_START)) {
            if (down) settings = true
            return true
        }
        // In the game, a controller's buttons and the keyboard's keys go to it.
        if (playing && !settings && (Gamepad.key(event) || KeyboardMouse.key(event))) return true
        if (!settings) {
            if (button != 0 && !intro && !welcome && down && home.pad(button)) return true
        } else if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            if (down) onBackPressedDispatcher.onBackPressed()
            return true
        } else if (KeyEvent.isGamepadButton(event.keyCode) || event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!MenuGamepad.focused && down) MenuGamepad.focusStart?.let { it(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    // ---- SettingsHost ----------------
    override val engineRunning: Boolean get() = playing
    override val runningMode: GameMode get() = GameSettings.gameMode

    override fun pickFile(picked: (Uri) -> Unit) {
        this.picked = { picked(it[0]) }
        openDocument.launch(arrayOf("*/*"))
    }

    override fun pickFiles(mime: String, picked: (List<Uri>) -> Unit) {
        this.picked = picked
        openDocuments.launch(arrayOf(mime))
    }

    override fun pickFolder(picked: (Uri) -> Unit) {
        this.picked = { picked(it[0]) }
        openFolder.launch(null)
    }

    override fun openGameFiles() { firstPage = tr("Game files"); settings = true }

    override fun askForFilesAccess() = GameFolder.askForAccess(this)

    /** Home's files line and Play follow what the folder check found, or the install running. */
    override fun gameFilesChanged() {
        val running = GameInstall.state as? GameInstall.State.Running
        val streaming = GameSettings.assetServer.isNotEmpty()
        // A game in the app's folder that can't be used, with damaged or missing files.
        val damaged = GameFolder.appFolderReport
        when {
            running != null -> home.setFiles(HomeState.FilesState.BUSY, running.update.title, running.update.detail)
            GameFolder.found != null && GameFolder.acceptedProblemCount > 0 ->
                home.setFiles(HomeState.FilesState.ATTENTION, readyWithProblems(GameFolder.acceptedProblemCount), GameFolder.name)
            GameFolder.found != null -> home.setFiles(HomeState.FilesState.READY, tr("Ready to play"), GameFolder.name)
            streaming -> home.setFiles(HomeState.FilesState.READY, tr("Streaming from your server"), GameSettings.assetServer)
            GameFolder.archivesFound.isNotEmpty() -> home.setFiles(HomeState.FilesState.ATTENTION, tr("Found a game archive"), GameFolder.archivesFound[0].name)
            GameFolder.needsAccess != null -> home.setFiles(HomeState.FilesState.ATTENTION, tr("Allow All files access"), "")
            damaged != null -> home.setFiles(HomeState.FilesState.PROBLEM, damaged.explanation.first, tr("Game files"))
            else -> home.setFiles(HomeState.FilesState.PROBLEM, tr("No game files yet"), tr("Game files"))
        }
        home.playEnabled = running == null && (GameFolder.found != null || streaming)
        home.testMapAvailable = GameFolder.testMapAvailable
        // Sharing starts once the check finds the whole game and nothing is installing.
        TorrentManager.startSharingIfPossible()
    }

    /** The share sheet, with the files handed out through the app's FileProvider. */
    override fun share(files: List<File>, mime: String) {
        val uris = ArrayList(files.map { FileProvider.getUriForFile(this, "$packageName.files", it) })
        val send = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        send.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, null))
    }

    override fun showFolder(folder: File) {
        startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(this, "$packageName.files", folder), DocumentsContract.Document.MIME_TYPE_DIR)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun close() { settings = false; firstPage = null }

    override fun alert(alert: MenuAlert) { shownAlert = alert }

    override fun openURL(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    // ---- The layout and HUD editors ----------------
    /** The editor open full screen in place of settings, over the game in a run; its Done opens settings again on Controls, which then read the new layout. */
    private var editing by mutableStateOf<(@Composable () -> Unit)?>(null)

    private fun edit(editor: @Composable () -> Unit) { firstPage = tr("Controls"); settings = false; editing = editor }

    private fun doneEditing() { editing = null; settings = true }

    override fun editLayout() = edit { LayoutEditor(this, ::doneEditing) }

    /** [piece] is the settings row's HUD piece key ("minimap", "helpText"), or null for the whole HUD; an edit reaches a running game at once. */
    override fun editHUD(piece: String?) = edit {
        HUDEditor(HUDPiece.entries.firstOrNull { it.key == piece }) { doneEditing(); if (playing) hudToEngine() }
    }

    /** The HUD layout for the touch scheme, the minimap, the help text and the subtitle line go to the engine. */
    private fun hudToEngine() {
        HUDLayoutStore.context = HUDLayoutStore.editorContext
        HUDLayoutStore.apply(Screen.width, Screen.nativeHeight)
        GameSettings.minimapLayout.let { Input.setMinimapLayout(it.dx, it.dy, it.scale) }
        GameSettings.helpTextLayout.let { Input.setHelpTextLayout(it.dx, it.dy, it.scale) }
        // The subtitles' raise above the home bar, as HUDGeometry places them.
        Input.setSubtitleRaise(if (GameSettings.subtitlesAboveHomeBar) 0.05 else 0.0)
    }

    override fun runOnMain(block: () -> Unit) = runOnUiThread(block)

    // ---- Cheats and mod keys ----------------
    /** The run's mod-keys tray: refreshed with the log, shown over the game. */
    internal var modKeys by mutableStateOf<ModKeysState?>(null)
    /** Script mods read keys: the touch controls' Mods button (which opens the tray) shows while this is on. */
    internal var modKeysActive = false
    /** The story cheat pressed into the pad once settings close: each input held 6 frames, then 6 released. */
    private var storyInputs: List<Int> = emptyList()
    private var storyFrame = 0

    override fun setMoney(amount: Int) {
        Input.setPlayerCash(amount)
        answer { cheatAnswer(tr("Money set to {arg0}.", "$" + NumberFormat.getIntegerInstance().format(amount))) }
    }

    override fun spawnVehicle(vehicle: SpawnVehicle, enter: Boolean) {
        logLine("Vehicle menu: requested ${vehicle.name}")
        val queued = Input.spawnVehicle(vehicle.model, enter)
        answer { if (!queued) refused() else Input.vehicleSpawnStatus().let { if (it == 0) null else if (it > 0) tr("Spawned {arg0}.", vehicle.title) else refused() } }
    }

    override fun nativeCheat(action: NativeCheatAction) {
        logLine("Cheats: requested ${action.title}.")
        val queued = Input.queueCheat(action.command, action.value)
        answer { if (queued) cheatAnswer(tr("{arg0}: done.", tr(action.title))) else refused() }
    }

    override fun storyCheat(cheat: StoryCheat) {
        logLine("Story cheat: ${cheat.title}")
        storyInputs = cheat.inputs
        storyFrame = 0
        close()
    }

    /** This frame's share of the story cheat, or null when none is being pressed or settings are open. */
    private fun storyState(): PadState? {
        if (settings || storyFrame >= storyInputs.size * 12) return null
        val frame = storyFrame++
        return if (frame % 12 < 6) StoryCheat.state(storyInputs[frame / 12]) else null
    }

    /** The engine's answer to a cash or cheat request: 0 while it works on it, above 0 done, below 0 refused. */
    private fun cheatAnswer(done: String): String? = Input.cheatStatus().let { if (it == 0) null else if (it > 0) done else refused() }

    private fun refused() = tr("The game couldn't do that here. Return to normal gameplay and try again.")

    /** Polls [result] into the menu notice, which it takes from any older one. */
    private fun answer(result: () -> String?) { handler.post(MonitorMenuAction(++noticeToken, this, result, System.currentTimeMillis())) }

    // ---- The run ----------------
    private val logFile get() = File(Paths.documents, "native-port.log")

    /**
     * What the last process left: Android's exit reasons, a run it ended, a boot that never became
     * stable (stepped down, with an undo) and a start with mods that failed (a start without them).
     */
    private fun lookBackAtLastRun() {
        RunEnd.collectExitReasons(this) { Log.i("AlreVo", it) }
        RunEnd.keepIfStopped(logFile, true)
        val failedWithMods = ModGuard.previousStartFailedWithMods(GameSettings.previousBootFailed)
        val withoutMods = MenuAlert(tr("The last start with mods stopped"), tr("Start the next game without mods to see whether one of them stops it."),
            listOf(tr("Start without mods") to { ModGuard.withoutModsNextStart = true }, tr("Keep mods") to {}))
        val recovery = GameSettings.recoverFromFailedBoot()
        if (recovery != null) {
            val next = { if (failedWithMods) shownAlert = withoutMods }
            shownAlert = MenuAlert(tr("The game didn't finish starting"),
                tr("Graphics are set to {arg0} instead of {arg1} for the next start.", recovery.fallback.title, recovery.failed.title),
                listOf(tr("OK") to next, tr("Undo") to { GameSettings.undoRecovery(recovery); next() }))
        } else if (failedWithMods) shownAlert = withoutMods
    }

    /** Configures the engine for this launch and starts it with the game folder or the stream. */
    private fun play() {
        if (playing) return
        home.playEnabled = false
        val mode = GameSettings.gameMode
        // While the game starts, only its mode's card stays bright and Play says so.
        home.setMode(mode.ordinal, "", false)
        home.playTitle = tr("Starting…")
        val map = GameSettings.sandboxMap
        thread(name = "game-start") {
            val data = GameFolder.found
            if (data == null) AssetServer.use(GameSettings.assetServer)
            val folder = data ?: Paths.game
            val manifest = data?.let { GameFiles.manifestFor(it) } ?: AssetServer.manifest(GameSettings.assetServer)
            ModInstaller.gameRunning = true
            ModInstaller.applyPending()
            ModInstaller.placeWaitingFiles()
            Engine.setModsOff(ModGuard.starting())
            Engine.setSelfRadioMode(GameSettings.selfRadioMode)
            Engine.setSandboxMemory(GameSettings.sandboxKeepFlags)
            Log.i("AlreVo", "Graphics: " + GraphicsConfiguration.apply(Screen.width, Screen.nativeHeight))
            hudToEngine()
            PlayStats.gameStarting(mode == GameMode.STORY, map)
            runLog = LogWriter(logFile, File(Paths.documents, "native-port-previous.log"))
            TorrentManager.gameStarted()
            AssetPreloader.engineRunning = true
            GameSettings.markBootStarted()
            // Sandbox's second map is the engine's mode 3.
            val engineMode = if (mode == GameMode.SANDBOX && map == 1) 3 else mode.raw
            val started = manifest != null && Engine.start(folder.path, manifest.path, Paths.documents.path, Paths.cache.path,
                engineMode, AppLanguage.current.catalog)
            runOnUiThread {
                CustomTuning.engineConfigured(started, ::tuningLog)
                if (started) {
                    RunEnd.playing(true)
                    stable = false
                    playing = true
                    lastHealth = SystemClock.elapsedRealtime()
                    modKeys = ModKeysState().apply { activeChanged = { modKeysActive = it; touchControls?.modsActive = it } }
                    handler.post(run)
                    lastFrame = 0L
                    handler.post(frame)
                    tuningShown()
                    runOrFrontChanged()
                } else ended(MenuAlert(tr("The game didn't start"), tr("Check the game files in Settings."), listOf(tr("OK") to {})))
            }
        }
    }

    /** Drains the engine's log into native-port.log and the statistics, samples health every 10 s and watches for the stop. */
    private val run = object : Runnable {
        override fun run() {
            for (line in Engine.drainLog().decodeToString().lines()) if (line.isNotEmpty()) logLine(line)
            modKeys?.refresh()
            val now = SystemClock.elapsedRealtime()
            if (now - lastHealth >= 10_000) {
                lastHealth = now
                PlayStats.health(Engine.renderedFramesPerSecond(), Thermal.status, null, false, false,
                    playing = !Engine.pauseMenuActive() && Engine.gameStatus() and 0x3c == 0)
            }
            if (Engine.gameStatus() and 0x80 != 0) stopped() else handler.postDelayed(this, 100)
        }
    }

    private var lastFrame = 0L

    /** Each frame of a run, the pad state of every input joins into one that goes to the engine. */
    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Seconds since the last frame; 0 on a run's first.
            val elapsed = if (lastFrame == 0L) 0.0 else (now - lastFrame) / 1000.0
            lastFrame = now
            val vehicle = Input.currentTouchContext()
            val pad = PadState()
            touchFrame(pad, vehicle, elapsed)
            storyState()?.let(pad::merge)
            physicalInput(pad, vehicle, elapsed)
            pad.send()
            handler.postDelayed(this, 16)
        }
    }

    // ---- The touch overlay over the game ----------------
    /** The run's touch controls, and under them the on-screen controller in the "controller buttons" scheme; null outside a run. */
    internal var touchControls: TouchControls? = null
    internal var controllerPad: ControllerPad? = null

    /**
     * The overlay for the touch scheme: in "controller buttons" the pad, with the touch controls above
     * it showing only Settings, Mods and mod buttons. Settings opens over the game, Mods opens the mod-keys tray, their hints go to the log.
     */
    private fun touchOverlay(context: Context) = FrameLayout(context).apply {
        val padScheme = GameSettings.touchScheme == GameSettings.TouchScheme.CONTROLLER
        if (padScheme) addView(ControllerPad(context).also { controllerPad = it })
        addView(TouchControls(context).apply {
            openSettings = { firstPage = null; settings = true }
            openMods = { modKeys?.let { it.trayOpen = !it.trayOpen } }
            hintsChanged = { Log.i("AlreVo", it) }
            this.padScheme = padScheme
            controllerOnly = touchHidden
            characterSwitchEnabled = GameSettings.gameMode == GameMode.STORY
            modsActive = modKeysActive
        }.also { touchControls = it })
    }

    /** The overlay's part of a frame: the engine's control context, status, hints and asked inputs go in, its pad state joins [pad]. */
    private fun touchFrame(pad: PadState, vehicle: Int, elapsed: Double) {
        touchControls?.run {
            updateContext(vehicle, Input.pauseMenuActive())
            updateGameState(Input.gameStatus())
            updateHints(ControlHints(IntArray(6).also { Input.readControlHints(vehicle, it) }))
            updateMissionInputs({ Input.inputReadWithin(it, 250.0) }, { Input.inputPolledWithin(it, 250.0) })
            pad.merge(padState(elapsed))
        }
        controllerPad?.let { pad.merge(it.padState()) }
    }

    // ---- Controllers, keyboard and mouse, gyro and feedback ----------------
    private val inputManager by lazy { getSystemService(InputManager::class.java)!! }
    private val watchControllers by lazy { WatchControllersListener(inputManager, this) }
    private val gyro by lazy { Gyro(this) }
    private val feedback by lazy { ControllerFeedback(this) }
    /** Between onResume and onPause. */
    private var foreground = false
    @Suppress("DEPRECATION") private val rotation get() = windowManager.defaultDisplay.rotation

    /** Home's footer names the first controller; its rumble and light, or the phone's vibration without one, follow the run. */
    internal fun controllersChanged(pad: InputDevice?) {
        connectedPad = pad
        home.controllerConnected = pad != null
        home.controllerText = pad?.name
        touchControls?.controllerOnly = touchHidden
        if (!Engine.loaded) return
        feedback.update(pad, playing, playing && foreground, GameSettings.phoneVibration)
        // Automatic prompts follow the controller: PlayStation's for Sony's (vendor 0x054c).
        Input.setButtonPrompts(GameSettings.buttonPrompts == GameSettings.ButtonPrompts.PLAYSTATION ||
            GameSettings.buttonPrompts == GameSettings.ButtonPrompts.AUTOMATIC && pad?.vendorId == 0x054c)
    }

    private var connectedPad: InputDevice? = null
    /** The touch controls keep only Settings and Mods in the controller scheme, and with a controller connected when the setting says so. */
    private val touchHidden get() = GameSettings.touchScheme == GameSettings.TouchScheme.CONTROLLER || connectedPad != null && GameSettings.hideTouchWithController

    /** A controls setting changed: the controllers are looked at again with it, and the overlay lays out its controls anew. */
    override fun controlsChanged() {
        refreshControllerPorts(inputManager, this)
        touchControls?.updateVisibility()
        controllerPad?.updateVisibility()
    }

    /** A run starts or ends, or the activity comes to the front or leaves it: the gyro stops without a run in front, and the controllers are looked at again. */
    private fun runOrFrontChanged() {
        if (!playing || !foreground) gyro.setRunning(false, rotation)
        refreshControllerPorts(inputManager, this)
    }

    /** In a run, a controller's sticks and hat, and the mouse. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        playing && !settings && (Gamepad.motion(event) || KeyboardMouse.pointer(event)) || super.onGenericMotionEvent(event)

    /**
     * Each frame: the controller joins the pad, the keyboard and mouse go out, and the gyro runs while gyro aim or tilt
     * steering is on. Settings over the game take the keys, so nothing stays held in the game meanwhile.
     */
    private fun physicalInput(pad: PadState, vehicle: Int, elapsed: Double) {
        if (settings) { Gamepad.clear(); KeyboardMouse.releaseAll() } else pad.merge(Gamepad.state())
        KeyboardMouse.send(hasWindowFocus() && !settings, KeyboardMouse.hasMouse)
        // While the run has the screen, a connected mouse is captured on the game's view, so its events come as moves.
        val capture = !settings && KeyboardMouse.hasMouse && modKeys?.typing != true
        gameView?.run { if (capture && !hasPointerCapture()) { requestFocus(); requestPointerCapture() } else if (!capture && hasPointerCapture()) releasePointerCapture() }
        gyro.setRunning(foreground && (GameSettings.gyroAim != 0 || GameSettings.tiltSteer != 0), rotation)
        gyroFrame(pad, vehicle, elapsed)
    }

    /** The tilt held when the player got in: straight ahead for tilt steering. */
    private var straightAhead: Double? = null

    /**
     * Gyro aim turns the camera as the right stick does, on foot while aiming (the left trigger) or always;
     * tilt steering turns the left stick in a vehicle by the tilt from straight ahead, full lock at
     * tiltFullLock degrees: Assist adds it to the touch steering, Tilt to steer replaces it.
     */
    private fun gyroFrame(pad: PadState, vehicle: Int, elapsed: Double) {
        val onFoot = ControlContext.of(vehicle, false) == ControlContext.ON_FOOT
        val aiming = !settings && onFoot && (GameSettings.gyroAim == 2 || GameSettings.gyroAim == 1 && pad.leftTrigger > 0.5f)
        val (x, y) = gyro.rate(aiming, elapsed)
        val sensitivity = GameSettings.gyroSensitivity
        pad.merge(PadState(rightX = (x * sensitivity).toFloat().coerceIn(-1f, 1f),
            rightY = (y * sensitivity * if (GameSettings.gyroInvertY) -1 else 1).toFloat().coerceIn(-1f, 1f)))
        val angle = if (GameSettings.tiltSteer != 0 && !onFoot && !settings) gyro.steeringAngle() else null
        if (angle == null) { straightAhead = null; return }
        val steer = (Math.toDegrees(angle - (straightAhead ?: angle.also { straightAhead = it })) / GameSettings.tiltFullLock).toFloat()
        pad.leftX = (if (GameSettings.tiltSteer == 2) steer else pad.leftX + steer).coerceIn(-1f, 1f)
    }

    private fun logLine(line: String) {
        runLog?.write(line)
        PlayStats.line(line)
        if (line == "WORLD_READY" && !stable) {
            stable = true
            GameSettings.markBootStable()
            ModGuard.startedStably()
        }
    }

    /** The engine stopped: why, from its log, with Send log and Settings; the stopped log is kept. */
    private fun stopped() {
        if (CustomTuning.isRunning) return benchmarkEnded()
        val lines = logFile.readLines().map { it.substringAfter("] ") }
        val cause = StopCause.find(lines, true)
        cause?.let { logLine("Stop cause: ${it.kind}") }
        logLine("The engine stopped: showing Send log and Settings.")
        if (!stable) ModGuard.stoppedWhileStarting()
        RunEnd.keepIfStopped(logFile, false)
        PlayStats.sessionEnded()
        val message = cause?.message(ModFiles.mods(cause).map { it.name }) ?: tr("The game stopped. Its log is kept for a report.")
        ended(MenuAlert(cause?.title ?: tr("The game stopped"), message, listOf(
            tr("Send log") to { thread { LogUploader.send(this, "", false).let { (title, text) -> runOnUiThread { shownAlert = MenuAlert(title, text, listOf(tr("OK") to {})) } } } },
            tr("Settings") to { firstPage = null; settings = true })))
    }

    private fun ended(alert: MenuAlert?) {
        PerformanceTuner.stop()
        gameView?.releasePointerCapture()
        gameView = null
        handler.removeCallbacks(run)
        handler.removeCallbacks(frame)
        playing = false
        settings = false
        runLog = null
        modKeys = null
        modKeysActive = false
        storyInputs = emptyList()
        RunEnd.playing(false)
        runOrFrontChanged()
        AssetPreloader.engineRunning = false
        ModInstaller.gameRunning = false
        TorrentManager.gameStopped()
        ModInstaller.applyPending()
        ModInstaller.placeWaitingFiles()
        home.setMode(GameSettings.gameMode.ordinal, "", true)
        home.playTitle = ""
        gameFilesChanged()
        shownAlert = alert
    }

    // ---- Performance: the tuner during play and Custom tuning's benchmark ----------------
    /** Home's Custom tuning button: its page over Home, with the saved plan or the last failure. */
    private var customTuning by mutableStateOf(false)

    private fun tuningLog(line: String) { Log.i("AlreVo", line) }

    /** On launch, a benchmark run armed last time leaves its results and notes. */
    private fun tuningLaunched() {
        PerformanceTuner.log = ::tuningLog
        CustomTuning.launched()
        CustomTuning.takeLaunchNotes().forEach(::tuningLog)
    }

    /** The page's Start: the benchmark run is armed, then the game starts. */
    private fun startBenchmark() {
        customTuning = false
        CustomTuning.begin(::tuningLog)
        play()
    }

    /** The game shows: an armed run is sampled, and the tuner measures against the goal. */
    private fun tuningShown() {
        CustomTuning.gameShown(::tuningLog)
        PerformanceTuner.start()
    }

    /** The benchmark finished and ended the run: the app closes, and its next start reads the results. */
    private fun benchmarkEnded() {
        tuningLog("Custom tuning: the benchmark finished; the app closes, open it again to see the results.")
        ended(null)
        finishAndRemoveTask()
    }
}

/**
 * Plays the intro video bundled in res/raw. [onFinished] is called once,
 * on completion, on a playback error or when the video is tapped.
 */
@Composable
private fun IntroVideo(onFinished: () -> Unit) {
    var finished by remember { mutableStateOf(false) }
    // Completion, error and tap can all fire, so the flag lets only the first of them call
    // onFinished.
    val finish: () -> Unit = { if (!finished) { finished = true; onFinished() } }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse("android.resource://${ctx.packageName}/raw/intro"))
                setOnCompletionListener { finish() }
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own and the completion listener is not invoked as well.
                setOnErrorListener { _, _, _ -> finish(); true }
                // Any tap skips.
                setOnTouchListener { v, ev ->
                    if (ev.action == MotionEvent.ACTION_UP) { v.performClick(); finish() }
                    // Consuming every event, ACTION_DOWN included, is what lets ACTION_UP arrive,
                    // and it keeps VideoView's own touch handling from running.
                    true
                }
                // The factory runs once per view, so playback starts once.
                start()
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
    )
}

/** Coming-soon placeholder for sections not built yet. */
@Composable
internal fun PendingPage(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0f, 0f, 0f, 0.85f))
            .padding(24.dp),
    ) {
        Column(modifier = Modifier.align(Alignment.TopStart)) {
            Box(Modifier.background(MenuStyle.headerBlue).padding(horizontal = 12.dp, vertical = 2.dp)) {
                // A blank label gives the blue strip its height without text.
                Label(" ", MenuStyle.body(4f))
            }
            Label(MenuStyle.caps(title), MenuStyle.heading(32f), modifier = Modifier.padding(top = 8.dp))
            Label(tr("Coming soon"), MenuStyle.body(16f, MenuStyle.dimText), modifier = Modifier.padding(top = 8.dp))
        }
        Box(modifier = Modifier.align(Alignment.BottomEnd)) {
            MenuButton(tr("Back"), onClick = onBack)
        }
    }
}
