package site.alrevo.app

import android.app.ActivityManager
import android.os.Build
import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * What the running phone can hold — from the OS memory info, the memory this
 * process already holds, and the engine's texture-format support.
 */
data class DeviceTier(
  /** Memory to plan against: the app's budget, lowered to the manual cap
   *  when one is set. */
  val memoryLimitMB: Int,
  /** The budget alone (uncapped) — so the settings heading can show it next
   *  to a lower cap. */
  val systemLimitMB: Int,
  val physicalMemoryMB: Int,
  /** Manufacturer and model, shown in the settings heading. */
  val model: String,
  /** BCn texture formats sample on the GPU. */
  val supportsBCTextures: Boolean
) {
  /** Every available preset; those above [recommended] are marked risky. */
  val allowed: List<GraphicsPreset>
    get() = GraphicsPreset.available

  /** The budget is held below what the phone allows. */
  val capped: Boolean
    get() = memoryLimitMB < systemLimitMB

  /** Installed RAM in whole GB, rounded up. */
  val physicalMemoryGB: Int
    get() = (physicalMemoryMB + 1023) / 1024

  /** Highest preset that the smaller of the budget and installed RAM fits. */
  val recommended: GraphicsPreset
    get() {
      // The smaller of budget and installed RAM is used because the budget includes this process's
      // own resident memory. For example, a 7000 MB budget on a phone with 5800 MB of RAM gives
      // 5800, which is BALANCED.
      val u = minOf(memoryLimitMB, physicalMemoryMB)
      return when {
        u < 2600 -> GraphicsPreset.LITE
        u < 4600 -> GraphicsPreset.PERFORMANCE
        u < 6000 -> GraphicsPreset.BALANCED
        u < 8000 -> GraphicsPreset.QUALITY
        else -> GraphicsPreset.ULTRA
      }
    }

  /** Tight-memory device: 3 GB or less of installed RAM. */
  val tinyMemory: Boolean
    get() = physicalMemoryGB <= 3

  /** Low headroom: budget under 2600 MB. */
  val lowMemory: Boolean
    get() = memoryLimitMB < 2600

  /** Whether a rung sits above this device's budget (selectable with a risk
   *  mark). */
  fun risky(preset: GraphicsPreset): Boolean = preset.raw > recommended.raw

  val displaySummary: String
    get() {
      // This shows the uncapped systemLimitMB as the app limit and adds the cap only when one
      // applies. [summary] shows memoryLimitMB instead.
      val cap = if (capped) " · " + tr("capped at {arg0} MB", memoryLimitMB) else ""
      val bc = if (supportsBCTextures) " · " + tr("BC textures") else ""
      return tr("{arg0} · {arg1} GB · app limit {arg2} MB", model, physicalMemoryGB, systemLimitMB) + cap + bc
    }

  val summary: String
    get() {
      // installed RAM, whole GB rounded up
      val gb = physicalMemoryGB
      val bc = if (supportsBCTextures) " · BC textures" else ""
      val cap = if (memoryLimitMB < systemLimitMB) {
        " · memory cap (phone limit $systemLimitMB MB)"
      } else ""
      return "$model · $gb GB · app limit $memoryLimitMB MB$bc$cap"
    }

  companion object {
    /** Reads the phone's memory and GPU facts; call after the engine loads
     *  so BC support is known. A positive [capMB] caps the budget. */
    fun probe(capMB: Int = 0): DeviceTier {
      val ctx = GameSettings.context
      val am = ctx.getSystemService(ActivityManager::class.java)
      val mem = ActivityManager.MemoryInfo().also {
        am!!.getMemoryInfo(it)
      }
      // Integer division drops partial megabytes, so 1,610,612,735 bytes gives 1535.
      fun mb(b: Long) = (b / (1024L * 1024L)).toInt()
      /** Resident set in bytes — field 2 of /proc/self/statm × page size;
       *  0 when it can't be read. */
      fun rssBytes(): Long = try {
        // The second field of statm is resident pages. For example, 50,000 pages × 4096 bytes is
        // about 195 MB. Any read or parse failure gives 0, leaving availMem alone.
        val fields = File("/proc/self/statm").readText().split(" ")
        fields[1].toLong() * Os.sysconf(OsConstants._SC_PAGESIZE)
      } catch (_: Throwable) { 0L }

      // memory this process already holds counts as available too
      val availBytes = mem.availMem + rssBytes()

      val effectiveMB = mb(availBytes)
      val total = mb(mem.totalMem)
      // systemLimitMB stays uncapped so [capped] can compare the two. A capMB of 0 or less means
      // no cap. BC support reads false until the engine has loaded.
      return DeviceTier(
        memoryLimitMB = if (capMB > 0) minOf(effectiveMB, capMB) else effectiveMB,
        systemLimitMB = effectiveMB,
        physicalMemoryMB = total,
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        supportsBCTextures = Engine.loaded && Engine.gpuReadsBC()
      )
    }
  }
}
