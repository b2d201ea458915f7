/*
 * Keeps per-piece HUD offsets as one JSON object in the "hudLayout" setting and pushes them to the
 * engine. Writes go through set, reads through custom and offset, and apply uploads a stored or
 * default offset for each piece that has an engine index.
 */
package site.alrevo.app

import android.graphics.PointF

import org.json.JSONArray
import org.json.JSONObject

/** Persists HUD layout edits and pushes them to the engine. */
object HUDLayoutStore {
    var context: HUDTouchContext = HUDTouchContext.SITUATIONAL

    /**
     * The setting is parsed again on every call. If it is missing or is not valid JSON, an empty
     * object is returned instead of an error.
     */
    private fun store(): JSONObject =
        GameSettings.defaults.string("hudLayout")?.let {
            runCatching { JSONObject(it) }.getOrNull()
        } ?: JSONObject()

    /**
     * The ratio is long side over short side, capped at 16:9 and divided by 16:9. So 2400x1080
     * gives 1.0 and 1600x1200 gives 0.75.
     */
    fun apply(screenW: Int, screenH: Int, context: HUDTouchContext = this.context) {
        // Phone x offsets shrink on screens narrower than 16:9.
        val phoneScale = minOf(
            maxOf(screenW, screenH).toDouble() / maxOf(1, minOf(screenW, screenH)),
            1.7777777777777777
        ) / 1.7777777777777777
        for (piece in HUDPiece.values()) {
            // FPS, minimap and help text have no engine index and are skipped here.
            val engineIndex = piece.engineIndex ?: continue
            val offset = offset(piece, context)
            Input.setHudPiece(
                engineIndex,
                if (piece == HUDPiece.PHONE) offset.dx * phoneScale else offset.dx,
                offset.dy,
                offset.scale
            )
        }
    }

    fun custom(piece: HUDPiece): HUDOffset? {
        val a = store().optJSONArray(piece.key) ?: return null
        // An array of any other length counts as no custom entry, so offset falls back to the
        // default.
        if (a.length() != 3) return null
        return HUDOffset(a.getDouble(0), a.getDouble(1), a.getDouble(2))
    }

    /**
     * True when any piece has a stored entry, an FPS place is set, or the minimap or help text has
     * left its default place.
     */
    val customized: Boolean
        get() = store().length() > 0 || fpsPlace != null ||
            GameSettings.minimapPlace != GameSettings.MinimapPlace.BOTTOM_LEFT ||
            GameSettings.helpTextPlace != GameSettings.defaultHelpTextPlace

    val editorContext: HUDTouchContext
        get() = if (GameSettings.touchScheme == GameSettings.TouchScheme.CONTROLLER) HUDTouchContext.PAD else HUDTouchContext.SITUATIONAL

    var fpsPlace: PointF?
        get() {
            val parts = GameSettings.defaults.string("fpsPlace")?.split(",")
                ?.mapNotNull { it.toFloatOrNull() } ?: return null
            // The value is stored as "x,y". Parts that don't parse are dropped, so anything that
            // doesn't give exactly two floats yields null.
            return if (parts.size == 2) PointF(parts[0], parts[1]) else null
        }
        set(value) = GameSettings.defaults.set("fpsPlace",
            value?.let { "${it.x},${it.y}" })

    fun offset(piece: HUDPiece, context: HUDTouchContext): HUDOffset =
        custom(piece) ?: HUDGeometry.touchDefault(piece, context)

    /**
     * Null removes the piece's entry, restoring its default. Otherwise the [dx, dy, scale] array
     * that custom expects is written.
     */
    fun set(piece: HUDPiece, offset: HUDOffset?) {
        val s = store()
        if (offset == null) {
            s.remove(piece.key)
        } else {
            s.put(piece.key, JSONArray(listOf(offset.dx, offset.dy, offset.scale)))
        }
        // Only saves the setting; the engine sees the change when apply next runs.
        GameSettings.defaults.set("hudLayout", s.toString())
    }
}
