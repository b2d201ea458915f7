package site.alrevo.app

import android.system.Os

/** The process environment, which the engine reads when it loads and starts. */
object NativeEnv {
    fun get(name: String): String? = Os.getenv(name)

    fun set(name: String, value: String) = Os.setenv(name, value, true)

    fun unset(name: String) = Os.unsetenv(name)
}
