package site.alrevo.app

import androidx.compose.ui.graphics.Color

/** Shared colors and links. */
object Theme {
    val accent = Color(1f, 0.62f, 0.18f)
    val accentDeep = Color(0.95f, 0.36f, 0.16f)
    val ok = Color(0.30f, 0.85f, 0.47f)
    val warning = Color(1f, 0.78f, 0.26f)
    val problem = Color(1f, 0.42f, 0.38f)
    val night = Color(0.03f, 0.05f, 0.11f)
    /**
     * Rows are translucent white over the background; the selected row doubles the alpha from 0.07
     * to 0.14.
     */
    val rowBackground = Color(1f, 1f, 1f, 0.07f)
    val rowSelected = Color(1f, 1f, 1f, 0.14f)

    const val discordURL = "https://discord.gg/exampleinvite"
    const val supportURL = "https://app.example/support"
    const val telegramURL = "https://t.me/exampleapp"

    /** "v" + release version. */
    val appVersion: String get() = "v${BuildConfigVersion.name}"
}
