package site.alrevo.app

import org.json.JSONObject

/**
 * Per-mod key remap layer: a mod's key resolves to `remaps[mod][key] ?: key`.
 * A key absent from the map (or a mod absent entirely) maps to itself,
 * so no entries = no-op.
 *
 * Persisted in GameSettings defaults under modKeyRemaps as a JSON-encoded
 * map: { modName: { "modKey": key } }.
 */
object ModKeyRemap {
    private const val STORE_KEY = "modKeyRemaps"

    /** Push the installed mods' remaps into the input layer for each of their
     *  scripts. Re-applies over a cleared slate each call, so the common
     *  path (no remaps at all) costs only an empty check. */
    fun apply() {
        if (!Engine.loaded) return
        // Cleared before the empty check so that removing the last remap also clears the input
        // layer.
        Input.asiClearKeyRemaps()
        val all = getAll()
        if (all.isEmpty()) return
        for (mod in ModStore.installed()) {
            val remaps = all[mod.name] ?: continue
            for (script in ModKeys.scripts(mod))
                for ((physical, asi) in remaps)
                    Input.asiSetKeyRemap(script, physical, asi)
        }
    }

    /**
     * Any failure, such as malformed JSON or a non-numeric key, yields an empty map, dropping
     * every remap instead of throwing.
     */
    fun getAll(): Map<String, Map<Int, Int>> = runCatching {
        val json = GameSettings.defaults.string(STORE_KEY) ?: return@runCatching emptyMap()
        val obj = JSONObject(json)
        obj.keys().asSequence().associateWith { name ->
            val inner = obj.getJSONObject(name)
            // JSON keys are strings; toInt restores the int key, e.g. "65" becomes 65.
            inner.keys().asSequence().associate { k -> k.toInt() to inner.getInt(k) }
        }
    }.getOrDefault(emptyMap())

    /** The key a mod's [modKey] is remapped to, or null when it isn't remapped. */
    fun key(mod: String, modKey: Int): Int? = getAll()[mod]?.get(modKey)

    /** The key a mod's script sees as pressed for [modKey]: the remapped key,
     *  else [modKey] itself. */
    fun pressed(mod: String, modKey: Int): Int = key(mod, modKey) ?: modKey

    /** Point [modKey] at [key] for [mod], or drop the entry when
     *  key is null or the identity. Persists + re-applies. */
    fun set(mod: String, modKey: Int, key: Int?) {
        // Deep copy into mutable maps, since getAll returns read-only ones.
        val all = getAll().mapValues { it.value.toMutableMap() }.toMutableMap()
        // May add an empty entry; setAll skips empty maps, so it is never stored.
        val entry = all.getOrPut(mod) { mutableMapOf() }
        if (key != null && key != modKey) entry[modKey] = key
        else entry.remove(modKey)
        setAll(all)
    }

    fun setAll(value: Map<String, Map<Int, Int>>) {
        val obj = JSONObject()
        for ((name, remaps) in value) {
            if (remaps.isEmpty()) continue
            val inner = JSONObject()
            for ((physical, asiKey) in remaps) inner.put(physical.toString(), asiKey)
            obj.put(name, inner)
        }
        GameSettings.defaults.set(STORE_KEY, obj.toString())
        apply()
    }
}
