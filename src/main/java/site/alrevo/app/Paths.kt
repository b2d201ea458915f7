package site.alrevo.app

import android.content.Context
import java.io.File

/**
 * Where the app keeps its files.
 */
internal object Paths {

    /** `game` under the app's files root. */
    val game: File get() = File(documents, "game")

    /** The Mods folder under the files root. */
    val mods: File get() = File(documents, "Mods")

    /** The Self Radio folder under the files root. */
    val selfRadio: File get() = File(documents, "Self Radio")

    /** The app's external files root, or its internal files dir when that is unavailable. */
    lateinit var documents: File
        /**
         * Only init assigns these; reading any path before init throws
         * UninitializedPropertyAccessException.
         */
        private set

    /** App cache directory. */
    lateinit var cache: File
        private set

    fun init(context: Context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so paths fall back
        // to internal storage.
        documents = context.getExternalFilesDir(null) ?: context.filesDir
        cache = context.cacheDir
    }
}
