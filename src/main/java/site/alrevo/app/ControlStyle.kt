package site.alrevo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

/**
 * Icon names, glyph fallbacks and vehicle model-hash sets used by the controls,
 * plus the shared accent colour.
 */
object ControlStyle {

    val accent: Int = Color.rgb(0x5D, 0xB6, 0xE5)   // #FF5DB6E5

    val towTrucks = setOf(-1323100960, -442313018)
    val armVehicles = towTrucks + 444583674
    val cargobobs = setOf(-50547061, 1621617168, 1394036463, 2025593404)
    val taxi = -956048545
    val chop = 351016938
    val convertibles = setOf(
        -1461482751, 2072687711, 330661258, -89291282, -1177863319,
        1737773231, 873639469, -1193103848, 384071873, 1531094468)

    // Glyph fallbacks shown when no icon bitmap ships for a symbol.
    val glyph: Map<String, String> = mapOf(
        "next_song" to "⏭",
        "mods" to "✚",
        "pedal" to "⟳",
        "flashlight" to "☼",
        "talk" to "…",
        "hide_hud" to "◌",
        "show_hud" to "◉",
        "script_pad_up" to "▲",
        "script_pad_down" to "▼",
        "script_pad_left" to "◀",
        "phone_keys" to "✥",
    )

    /**
     * getOrPut treats a stored null as absent, so symbols without an icon retry the asset load on
     * each call.
     */
    private val icons = HashMap<String, Bitmap?>()

    /** Icon bitmap for a symbol, or null if none shipped (caller shows a glyph). */
    fun icon(context: Context, name: String): Bitmap? = icons.getOrPut(name) {
        // A missing asset throws. runCatching turns that into null, so the caller falls back to a
        // glyph.
        runCatching {
            context.assets.open("ControlIcons/icon_$name.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
}
