package site.alrevo.app

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Shared colours, fonts and text styles for the menus. */
object MenuStyle {
    val black = Color.Black
    /**
     * Panels are darker than rows, which use alpha 0.58 instead of 0.72.
     */
    val panel = Color(0f, 0f, 0f, 0.72f)
    val row = Color(0f, 0f, 0f, 0.58f)
    val header = Color(0.07f, 0.07f, 0.07f)
    val text = Color.White
    val dimText = Color(1f, 1f, 1f, 0.62f)
    val disabledText = Color(1f, 1f, 1f, 0.32f)
    val selectedText = Color.Black
    val selected = Color.White
    val headerBlue = Color(0.18f, 0.45f, 0.8f)
    val warning = Color(0.9411765f, 0.78431374f, 0.3137255f)
    val problem = Color(0.8784314f, 0.19607843f, 0.19607843f)

    // System sans-serif until init loads the bundled fonts.
    private var condensed: FontFamily = FontFamily.SansSerif
    private var textFont: FontFamily = FontFamily.SansSerif
    private val hebrew get() = AppLanguage.current.catalog == "he"
    /** Body text: 15sp, line height 1.2×, normal weight by default. */
    fun body(size: Float = 15f, color: Color = text, weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
        // Hebrew uses the system sans-serif at full size; other languages use
        // the text font scaled by 0.92.
        fontFamily = if (hebrew) FontFamily.SansSerif else textFont,
        fontSize = if (hebrew) size.sp else (size * 0.92f).sp,
        lineHeight = (size * 1.2f).sp,
        fontWeight = weight,
        color = color,
    )

    // Locale-aware upper-casing: a Turkish title must turn i into İ, not the
    // invariant I.
    fun caps(text: String): String =
        text.uppercase(Locale.forLanguageTag(AppLanguage.current.rawValue))

    /**
     * Both styles base line height on the unscaled size: body(15) gives 13.8sp text on 18sp lines,
     * heading(20) gives 21.6sp text on 23sp lines.
     */
    fun heading(size: Float, color: Color = text): TextStyle = TextStyle(
        fontFamily = if (hebrew) FontFamily.SansSerif else condensed,
        fontSize = if (hebrew) size.sp else (size * 1.08f).sp,
        lineHeight = (size * 1.15f).sp,
        color = color,
    )

    /** Loads the bundled fonts from the app's assets. */
    fun init(context: Context) {
        // Styles built before this call keep the system sans-serif, since a TextStyle holds the
        // family it was given.
        val assets = context.assets
        condensed = FontFamily(Font("fonts/ChaletComprimeCologneSixty.ttf", assets))
        textFont = FontFamily(Font("fonts/ChaletLondonNineteenSixty.ttf", assets))
        pixel = FontFamily(Font("fonts/PixelifySans.ttf", assets))
    }

    /** The pixel font, loaded by init. */
    var pixel: FontFamily = FontFamily.SansSerif
        /**
         * Only init assigns it, so it stays sans-serif until init runs.
         */
        private set
}
