package site.alrevo.app

import android.system.Os
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The phone's process environment, which Robolectric's Os leaves out: a copy of this JVM's. What
 * the app sets or unsets reaches the engine's environment too once it is loaded (unset as empty).
 */
@Implements(Os::class)
class ShadowOsEnv {
    companion object {
        private val env = HashMap(System.getenv())

        @JvmStatic @Implementation
        fun getenv(name: String): String? = env[name]

        @JvmStatic @Implementation
        fun setenv(name: String, value: String, overwrite: Boolean) {
            if (overwrite || name !in env) env[name] = value.also { if (Engine.loaded) Engine.setEnv(name, it) }
        }

        @JvmStatic @Implementation
        fun unsetenv(name: String) { env.remove(name); if (Engine.loaded) Engine.setEnv(name, "") }
    }
}
