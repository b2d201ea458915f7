/*
 * Loads the bundled string catalog JSON, derives community languages from localization codes that
 * the fixed game list lacks, and keeps a flat lookup table for the chosen catalog code. init must
 * run before current, choose or select, since prefs is lateinit. select persists the choice,
 * rebuilds the table and bumps a Compose counter so readers recompose. choose looks up the table,
 * falls back to the source text and then rewrites platform words. While English is selected,
 * chooseForPlayer instead matches the device locales against the catalog.
 */
package site.alrevo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.LocaleList
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet

/**
 * Independent app-wide localisation. UI strings are authored in the game
 * catalog's English source; selecting a catalog replaces that source with
 * the catalog's translations at render time.
 */
object AppLanguage {
    data class Language(val rawValue: String, val name: String, val catalog: String)

    private const val KEY = "gtaPortAppLanguage"

    val english = Language("en-US", "English", "en")
    val gameLanguages = listOf(
        english,
        Language("fr-FR", "Français", "fr"),
        Language("it-IT", "Italiano", "it"),
        Language("de-DE", "Deutsch", "de"),
        Language("es-ES", "Español (España)", "es"),
        Language("ja-JP", "日本語", "ja"),
        Language("ko-KR", "한국어", "ko"),
        Language("pl-PL", "Polski", "pl"),
        Language("pt-BR", "Português (Brasil)", "pt-BR"),
        Language("ru-RU", "Русский", "ru"),
        Language("zh-CN", "简体中文", "zh-Hans"),
        Language("es-MX", "Español (Latinoamérica)", "es-419"),
        Language("zh-TW", "繁體中文", "zh-Hant")
    )

    /**
     * Set by init to the extra catalog codes, sorted by display name; empty before init.
     */
    var community: List<Language> = emptyList()
        private set
    val allCases: List<Language> get() = gameLanguages + community

    private lateinit var prefs: SharedPreferences
    private var catalog = JSONObject()
    private var table: Map<String, String> = emptyMap()
    /**
     * Compose state counter; reading it in choose subscribes callers to language changes.
     */
    val revision = mutableIntStateOf(0)

    /**
     * Matches two Android words joined by a short word of one to four characters, or by a slash,
     * comma or ideographic comma.
     */
    private val pair = Regex("Android(?:\\s+\\S{1,4}\\s+|\\s*[/,、]\\s*)Android")

    /**
     * Reads the stored value on every call; an unknown stored value falls back to english.
     */
    val current: Language get() = allCases.firstOrNull {
        it.rawValue == prefs.getString(KEY, english.rawValue)
    } ?: english

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        catalog = context.assets.open("Localizable.xcstrings").use {
            JSONObject(it.readBytes().decodeToString())
        }.getJSONObject("strings")
        // Gathers every localization code found under any key that is not a fixed catalog code;
        // the TreeSet drops duplicates.
        val codes = gameLanguages.map { it.catalog }.toSet()
        val found = TreeSet<String>()
        for (key in catalog.keys()) {
            val localizations = catalog.getJSONObject(key).optJSONObject("localizations") ?: continue
            for (code in localizations.keys() ?: continue) if (code !in codes) found.add(code)
        }
        community = found.map {
            val locale = Locale.forLanguageTag(it)
            // Names the language in its own locale, using the raw code when no display name
            // exists, and capitalises the first character.
            val name = locale.getDisplayName(locale).ifEmpty { it }.replaceFirstChar { c -> c.titlecase(locale) }
            Language(it, name, it)
        }.sortedBy { it.name }
        load()
    }

    /** Stores the choice, reloads the table and bumps the revision. */
    fun select(language: Language) {
        // An unchanged choice skips the write, the reload and the revision bump.
        if (current == language) return
        prefs.edit().putString(KEY, language.rawValue).apply()
        load()
        revision.intValue += 1
    }

    private fun android(text: String): String = androidWording(text, current.catalog == "en")

    /** Runtime Android words, with a soft guard against accidental pairs. */
    fun androidWording(text: String, english: Boolean): String {
        // iPadOS is replaced before iPad, so it never turns into tabletOS.
        if (english) {
            return text.replace("iPadOS", "Android")
                .replace("iPhones", "phones").replace("iPhone", "phone")
                .replace("iPads", "tablets").replace("iPad", "tablet")
                .replace("iOS", "Android")
        }
        // Text without these device words is returned untouched.
        if ("iP" !in text && "iOS" !in text) return text
        val replaced = text.replace("iPadOS", "Android")
            .replace("iPhones", "Android").replace("iPhone", "Android")
            .replace("iPads", "Android").replace("iPad", "Android")
            .replace("iOS", "Android")
        // For example, "iPhone et iPad" becomes "Android et Android", and the pair collapses to
        // "Android" because "et" is short.
        return pair.replace(replaced, "Android")
    }

    /** Translates through the selected catalog; reading the revision ties callers to language changes. */
    fun choose(text: String): String {
        // Read only to register a Compose state dependency.
        revision.intValue
        return android(table[text] ?: text)
    }

    /** With English selected, follows the device locales when the catalog supports them. */
    fun chooseForPlayer(text: String): String {
        if (current != english) return choose(text)
        // Includes the community codes, so device locales can match them too.
        val codes = allCases.map { it.catalog }.toSet()
        val localizations = catalog.optJSONObject(text)?.optJSONObject("localizations")
            ?: return text
        val locales = LocaleList.getDefault()
        for (index in 0 until locales.size()) {
            val locale = locales[index]
            val language = locale.language
            // An English locale ahead in the list wins and returns the source text.
            if (language == "en") return text
            val script = locale.script.ifEmpty {
                // Chinese without a script maps to Hant for TW, HK and MO, otherwise to Hans.
                if (language == "zh") if (locale.country in setOf("TW", "HK", "MO")) "Hant" else "Hans"
                else ""
            }
            // Spanish with any country other than ES maps to es-419.
            val latinoamerica = if (
                language == "es" && locale.country.isNotEmpty() && locale.country != "ES"
            ) "es-419" else ""
            // Candidates run from most to least specific; for example, zh-TW with no script fails
            // on "zh-TW" and matches "zh-Hant".
            val match = listOf(
                locale.toLanguageTag(),
                "$language-$script",
                "$language-${locale.country}",
                latinoamerica,
                language
            ).firstOrNull { it in codes } ?: continue
            // A matched code with no value for this key returns the source text and does not try
            // later locales.
            return localizations.optJSONObject(match)?.optJSONObject("stringUnit")
                ?.optString("value").orEmpty().ifEmpty { text }
        }
        return text
    }

    /**
     * Replaces from the highest index down. For example, "{arg0} of {arg1}" with ["3", "5"] gives
     * "3 of 5".
     */
    fun interpolate(format: String, arguments: List<String>): String =
        arguments.indices.reversed().fold(format) { result, index ->
            result.replace("{arg$index}", arguments[index])
        }

    private fun load() {
        val code = current.catalog
        // English clears the table, so choose returns the source text.
        if (code == "en") { table = emptyMap(); return }
        val values = HashMap<String, String>()
        for (key in catalog.keys()) {
            val value = catalog.getJSONObject(key)
                .optJSONObject("localizations")?.optJSONObject(code)
                ?.optJSONObject("stringUnit")?.optString("value")
            // Empty translations are left out, so choose falls back to the source.
            if (!value.isNullOrEmpty()) values[key] = value
        }
        table = values
    }
}

fun tr(text: String): String = AppLanguage.choose(text)

/**
 * Translates first, then fills the placeholders with each argument's toString.
 */
fun tr(text: String, vararg arguments: Any): String =
    AppLanguage.interpolate(AppLanguage.choose(text), arguments.map { it.toString() })
