/*
 * Declares native functions implemented through JNI, so the native library must be loaded before
 * any call, or the call throws UnsatisfiedLinkError. They cover key, mouse and virtual-pad input,
 * control and feedback hints, game and pause status, HUD layout, rumble, cheats, vehicle spawning,
 * and key remaps and text requests for ASI modules. Functions that take an out array fill a
 * caller-allocated array instead of returning one.
 */
package site.alrevo.app

/**
 * JNI bridge into the native input and game layer, plus the ASI text bridge.
 */
object Input {
    external fun setKey(key: Int, down: Boolean)
    external fun setTouchMouse(on: Boolean)
    external fun setMouseFocus(focused: Boolean, locked: Boolean)
    external fun mouseInput(dx: Int, dy: Int, buttons: Int)
    external fun mouseWheel(notches: Int)
    external fun requestPauseMenu()
    /**
     * These three take an action id and a maximum age in milliseconds and return a Boolean. The
     * native side decides what counts as read, game-read or polled.
     */
    external fun inputReadWithin(action: Int, maxAgeMs: Double): Boolean
    external fun inputGameReadWithin(action: Int, maxAgeMs: Double): Boolean
    external fun inputPolledWithin(action: Int, maxAgeMs: Double): Boolean
    external fun targetingMode(): Int
    external fun currentTouchContext(): Int
    external fun lastInputDevice(): Int
    external fun readControlHints(context: Int, out: IntArray)
    external fun readFeedbackHints(out: IntArray)
    external fun setFeedbackHintsWanted(wanted: Boolean)
    external fun readHelpText(): String?
    external fun setHelpTextLayout(x: Double, y: Double, scale: Double)

    external fun gameStatus(): Int
    external fun pauseMenuActive(): Boolean
    external fun loadSceneSeconds(): Int
    external fun storyContext(): String?

    external fun readRumble(out: FloatArray)

    external fun setHUDHidden(hidden: Boolean)
    external fun setSubtitleRaise(raise: Double)
    external fun setMinimapLayout(dx: Double, dy: Double, scale: Double)
    external fun setHudPiece(piece: Int, dx: Double, dy: Double, scale: Double)
    external fun setButtonPrompts(playStation: Boolean)
    external fun updateVirtualPad(buttons: Int, lx: Float, ly: Float,
                                  rx: Float, ry: Float, lt: Float, rt: Float)
    external fun queueCameraSwipe(x: Float, y: Float)
    external fun clearCameraSwipe()
    external fun selfRadioNext()
    external fun setRadioWheelDirection(x: Float, y: Float, active: Boolean)
    external fun nextAircraftWeapon()
    external fun releaseAllKeys()

    external fun cheatEnabled(cheat: Int): Boolean
    external fun cheatStatus(): Int
    external fun queueCheat(command: Int, value: Int): Boolean
    external fun setCheatEnabled(cheat: Int, on: Boolean): Boolean
    external fun setPlayerCash(amount: Int)
    external fun spawnVehicle(model: Int, enter: Boolean): Boolean
    external fun vehicleSpawnStatus(): Int
    external fun requestVehicleCatalog()
    external fun vehicleCatalogCount(): Int
    /**
     * Returns String?, so callers must handle a null entry for an index.
     */
    external fun vehicleCatalogEntry(index: Int): String?

    external fun archiveKeyAvailable(): Boolean
    external fun asiSetKeyRemap(module: String, modKey: Int, key: Int)
    external fun asiClearKeyRemaps()
    external fun asiSetKey(key: Int, down: Boolean)
    /**
     * asiKeyInfo and asiModuleKeys write into byte arrays supplied by the caller; asiModuleKeys
     * also returns a Boolean for the given module.
     */
    external fun asiKeyInfo(out: ByteArray)
    external fun asiModuleKeys(module: String, out: ByteArray): Boolean
    external fun asiBusyModName(): String?
    external fun asiTextRequest(): Array<String?>?
    external fun asiTextFinish(result: String?)
}
