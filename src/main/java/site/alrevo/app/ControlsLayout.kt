/*
 * Keeps a per-control layout map keyed "group.name" and persists it as a JSON object of
 * four-number arrays in the "controlsLayout" setting. Reads parse the setting once and then serve
 * the cache. Every write replaces the cache and rewrites the whole setting. Mutators copy the map,
 * edit the copy, then assign it back through the setter.
 */
package site.alrevo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone control layout: per-control (group,name) position, scale and hidden flag, stored
 * as JSON in the "controlsLayout" setting and cached after the first parse.
 */
object ControlsLayout {
    data class Entry(val x: Double, val y: Double, val scale: Double, val hidden: Boolean)

    /** The "Essential controls" preset. */
    val essential: Set<String> = setOf(
        "fire", "aim", "enter",
        "gas", "brake",
        "pause", "settings",
        "airFire", "pad_menu",
        "phone_keys",
    )

    /** Controls that default to hidden. */
    val hiddenByDefault: Set<String> = setOf("hideHud", "flashlight", "talk")

    // Parsed layout map, keyed by "group.name".
    private var cache: Map<String, Entry>? = null

    var entries: Map<String, Entry>
        get() = cache ?: run {
            // A missing or unparsable setting gives a null root, so the map comes out empty.
            val root = GameSettings.defaults.string("controlsLayout")
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            val out = HashMap<String, Entry>()
            val keys = root?.keys()
            while (keys != null && keys.hasNext()) {
                val k = keys.next()
                val arr = root?.optJSONArray(k) ?: continue
                // Arrays with fewer than four items are skipped. Any nonzero fourth value means
                // hidden, so [0.1, 0.2, 1.0, 2.0] is hidden.
                if (arr.length() >= 4) out[k] = Entry(
                    arr.getDouble(0), arr.getDouble(1), arr.getDouble(2), arr.getDouble(3) != 0.0
                )
            }
            out.also { cache = it }
        }
        set(v) {
            cache = v
            val root = JSONObject()
            v.forEach { (k, e) ->
                root.put(k, JSONArray(listOf(e.x, e.y, e.scale, if (e.hidden) 1.0 else 0.0)))
            }
            GameSettings.defaults.set("controlsLayout", root.toString())
        }

    fun entry(group: String, name: String): Entry? = entries["$group.$name"]

    /**
     * A saved entry wins. Without one, a name in hiddenByDefault counts as hidden in every group.
     */
    fun isHidden(group: String, name: String): Boolean =
        entry(group, name)?.hidden ?: (name in hiddenByDefault)

    fun set(entry: Entry?, group: String, name: String) {
        val m = entries.toMutableMap()
        if (entry == null) m.remove("$group.$name") else m["$group.$name"] = entry
        // Assigning through the setter is what persists the change. Editing the copy alone would
        // not save it.
        entries = m
    }

    fun reset(group: String) {
        // The prefix includes the dot, so resetting "pad" keeps "pad2.*" keys.
        entries = entries.filterKeys { !it.startsWith("$group.") }
    }

    /**
     * This is true once any entry is saved, even one that matches the defaults.
     */
    val isCustomized: Boolean get() = entries.isNotEmpty()
}
