package site.alrevo.app

import android.content.SharedPreferences

/** Typed access to preferences. Doubles are stored as their raw long bits,
 *  since [SharedPreferences] has no double type. */
class Defaults(val prefs: SharedPreferences) {

    fun bool(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    /**
     * Without the contains check, a missing key would read as 0.0 instead of the default.
     */
    fun double(key: String, default: Double): Double =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0)) else default

    fun has(key: String): Boolean = prefs.contains(key)

    /**
     * Reading a key that was stored with another type throws ClassCastException.
     */
    fun int(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    /**
     * Absent is told apart from a stored 0.
     */
    fun intOrNull(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /** Stores a Boolean, Int, Double or String. Null removes the key. */
    operator fun set(key: String, value: Any?) {
        val edit = prefs.edit()
        when (value) {
            null -> edit.remove(key)
            is Boolean -> edit.putBoolean(key, value)
            is Int -> edit.putInt(key, value)
            is Double -> edit.putLong(key, value.toRawBits())
            is String -> edit.putString(key, value)
            else -> throw IllegalStateException("unsupported ${key}")
        }
        // apply() writes to disk in the background, but readers in this process see the new value
        // at once.
        edit.apply()
    }

    fun string(key: String): String? = prefs.getString(key, null)
}
