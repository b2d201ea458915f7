/*
 * Loads images from the assets "images" folder as Compose bitmaps by base name and caches each
 * result, including null for a missing or undecodable file, until drop clears it; init must run
 * before get.
 */
package site.alrevo.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object Pictures {
    private lateinit var context: Context
    private val cache = HashMap<String, ImageBitmap?>()

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun drop() = cache.clear()

    fun get(name: String): ImageBitmap? = cache.getOrPut(name) {
        // The first listed file whose name before the last dot equals name wins, so "logo.png"
        // matches "logo".
        val file = context.assets.list("images")?.firstOrNull {
            it.substringBeforeLast('.') == name
        } ?: return@getOrPut null
        context.assets.open("images/$file").use {
            BitmapFactory.decodeStream(it)?.asImageBitmap()
        }
    }
}
