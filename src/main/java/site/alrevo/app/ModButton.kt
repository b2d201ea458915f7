package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject

/** A user-created command button that sends a key combination to a mod.
 *  It displays a glyph picked from [symbols], or the name of its last key when no
 *  symbol is picked. Where it shows is set by [show]; with [Show.MODEL] it is pinned
 *  to one specific model. */
data class ModButton(
    val mod: String,
    /** Key codes pressed together. */
    val keys: List<Int>,
    /** The picked symbol name; empty when no symbol is picked. */
    val symbol: String,
    val label: String,
    val show: Show,
    /** Pinned model id; with [Show.MODEL] the button only shows for this model. */
    val model: Int = 0,
    val modelName: String = "",
) {
    /** Where a mod button is allowed to show up. */
    enum class Show(val raw: String) { ALWAYS("always"), VEHICLE("vehicle"), MODEL("model") }

    /** What the button shows: an icon name, or "text:<glyph>". */
    val icon: String
        get() = if (symbol.isEmpty()) "text:" + ModKeys.name(keys.lastOrNull() ?: 0)
        else symbolIcon[symbol] ?: "text:?"

    /** Stable identity used to look a button up or replace it. */
    val id: String get() = "$mod|${keys.joinToString("+")}"

    /**
     * Field names here must match the ones read back in [all].
     */
    private fun json() = JSONObject()
        .put("mod", mod).put("keys", JSONArray(keys)).put("symbol", symbol)
        .put("label", label).put("show", show.raw).put("model", model)
        .put("modelName", modelName)

    companion object {
        // Buttons stored under any other key are never read back.
        private const val STORE_KEY = "modButtons"

        /** Fired after the stored buttons change. */
        val changed = mutableListOf<() -> Unit>()
        /** The glyphs the builder offers; shown and sent by name. */
        val symbols = listOf("", "list.bullet", "car.side", "headlight.high.beam",
            "arrow.left.arrow.right", "rectangle.portrait.and.arrow.right",
            "arrow.up.and.down.square", "light.beacon.max", "bolt", "wrench",
            "camera", "person", "star")

        /** The glyph each symbol renders with. */
        val symbolIcon = mapOf(
            "list.bullet" to "text:☰",
            "car.side" to "enter_exit",
            "headlight.high.beam" to "lights",
            "arrow.left.arrow.right" to "text:⇆",
            "rectangle.portrait.and.arrow.right" to "roof",
            "arrow.up.and.down.square" to "text:⇅",
            "light.beacon.max" to "text:✺",
            "bolt" to "text:ϟ",
            "wrench" to "text:⚒",
            "camera" to "camera",
            "person" to "interact",
            "star" to "text:★",
        )

        var all: List<ModButton>
            get() {
                // Any parse failure, such as malformed JSON or a missing "mod" or "keys", drops
                // every stored button, not just the bad entry. An unknown "show" value falls back
                // to ALWAYS instead.
                return runCatching {
                    val raw = GameSettings.defaults.string(STORE_KEY)
                        ?: return emptyList()
                    val arr = JSONArray(raw)
                    (0 until arr.length()).map { i ->
                        val j = arr.getJSONObject(i)
                        val keysArr = j.getJSONArray("keys")
                        ModButton(
                            mod = j.getString("mod"),
                            keys = (0 until keysArr.length()).map { k -> keysArr.getInt(k) },
                            symbol = j.optString("symbol"),
                            label = j.optString("label"),
                            show = Show.entries.firstOrNull { it.raw == j.optString("show") }
                                ?: Show.ALWAYS,
                            model = j.optInt("model"),
                            modelName = j.optString("modelName"),
                        )
                    }
                }.getOrDefault(emptyList())
            }
            set(value) {
                GameSettings.defaults.set(
                    STORE_KEY, JSONArray(value.map { it.json() }).toString()
                )
                // Listeners run after the store is written, so reading [all] inside one returns
                // the new list.
                changed.forEach { it() }
            }

        /** Adds the button, or replaces one with the same id. */
        fun save(button: ModButton) {
            // Every save rereads, then rewrites the whole list and fires [changed] once.
            val list = all.toMutableList()
            // Identity is mod plus keys in order: mod "a" with keys [1, 2] gives "a|1+2", while
            // [2, 1] gives "a|2+1", a different button.
            val i = list.indexOfFirst { it.id == button.id }
            if (i >= 0) list[i] = button else list.add(button)
            all = list
        }

        // With no matching id this still rewrites the store and fires [changed].
        fun remove(button: ModButton) { all = all.filter { it.id != button.id } }

        // Keys must match in the same order, as with [id].
        fun button(mod: String, keys: List<Int>) =
            all.firstOrNull { it.mod == mod && it.keys == keys }

        /** The display name of a symbol. */
        fun symbolName(symbol: String) = when (symbol) {
            "list.bullet" -> tr("Menu")
            "car.side" -> tr("Car")
            "headlight.high.beam" -> tr("Lights")
            "arrow.left.arrow.right" -> tr("Indicators")
            "rectangle.portrait.and.arrow.right" -> tr("Doors and mirrors")
            "arrow.up.and.down.square" -> tr("Up and down")
            "light.beacon.max" -> tr("Siren")
            "bolt" -> tr("Boost")
            "wrench" -> tr("Repair")
            "camera" -> tr("Camera")
            "person" -> tr("Player")
            "star" -> tr("Favourite")
            else -> symbol
        }
    }
}
