package site.alrevo.app

import android.content.res.AssetManager
import android.util.Log
import android.view.Surface

/**
 * Thin wrapper over the on-device libfivestar.so.
 *
 * The library loads lazily (on first use), never at process start. [load]
 * records a failure instead of throwing.
 */
object Engine {
  /**
   * Volatile so threads that read without the lock, such as [DeviceTier.probe], see the write made
   * inside the synchronized [load].
   */
  @Volatile
  var loaded: Boolean = false
    private set

  /** Set when [load] failed: the error, for display. */
  @Volatile
  var loadError: String? = null
    private set

  /** Load the library on first use; does nothing once loaded or after a
   *  failure. */
  @Synchronized
  fun load() {
    // A failed load is never retried, and loadError keeps its message for the life of the process.
    if (loaded || loadError != null) return
    try {
      // Catching Throwable also records Errors such as UnsatisfiedLinkError, which is what a
      // missing or unlinkable library raises.
      System.loadLibrary("fivestar")
      loaded = true
    } catch (t: Throwable) {
      loadError = t.toString()
      Log.e("AlreVo", "Engine library didn't load", t)
    }
  }

  /**
   * Every external function binds to the native library. Calling one before [load] succeeds throws
   * UnsatisfiedLinkError.
   */
  external fun setSurface(surface: Surface?)

  external fun setAssets(assets: AssetManager, cacheDir: String)

  external fun configure(options: Array<String>, width: Int, height: Int, frameLimit: Int)

  external fun start(
    dataFolder: String,
    manifestFile: String,
    filesRoot: String,
    cacheFolder: String,
    mode: Int,
    language: String
  ): Boolean

  /** The game's drained log output. */
  external fun drainLog(): ByteArray

  /** Game-loop status for the host. */
  external fun gameStatus(): Int

  /** Memory cap in MB. */
  external fun setMemoryCap(mb: Int)

  external fun setSelfRadioMode(mode: Int)

  external fun setModsOff(off: Boolean)

  external fun setPresentInterval(seconds: Double)

  /** Sharper upscaling on (1) or off (0). */
  external fun setSharperUpscaling(on: Int)

  /** The mods the engine mounted. */
  external fun modsUsed(): String

  /** Whether the engine's pause menu is on screen right now. */
  external fun pauseMenuActive(): Boolean

  /** Whether the intro movie is playing. */
  external fun setIntroPlaying(on: Boolean)

  external fun setAssetServer(url: String)

  external fun shownFrameHistogram(buckets: IntArray): Double

  external fun renderedFramesPerSecond(): Double

  external fun prepareUserMusic(folder: String, filesRoot: String): Int

  external fun preloadPrepare(manifest: String, root: String, cacheFolder: String)

  /** Start preloading; false when it didn't start. */
  external fun preloadStart(lanes: Int): Boolean

  external fun preloadLanes(lanes: Int)

  external fun preloadStop()

  external fun preloadStatus(out: LongArray)

  external fun setEnv(name: String, value: String)

  external fun getEnv(name: String): String
  external fun setSandboxMemory(flags: Int)

  /** Whether the GPU samples BC texture formats. */
  external fun gpuReadsBC(): Boolean
}
