/*
 * Checks AppLanguage's placeholder filling, its rewriting of platform words for Android, and that
 * choosing a language changes what tr returns and moves the revision counter once per real change.
 */
package site.alrevo.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {
    @Test
    fun interpolateFillsArgumentsAndLeavesMissingOnes() {
        assertEquals("3 of 5", AppLanguage.interpolate("{arg0} of {arg1}", listOf("3", "5")))
        // A placeholder with no matching argument stays as written instead of being dropped.
        assertEquals("3 of {arg1}", AppLanguage.interpolate("{arg0} of {arg1}", listOf("3")))
        // tr turns a non-string argument into text, so 12 fills {arg0} as "12".
        assertEquals("12 songs", tr("{arg0} songs", 12))
    }

    @Test
    fun androidWordingRewritesPlatformWords() {
        assertEquals("Android on phones and tablets, this phone",
            AppLanguage.androidWording("iPadOS on iPhones and iPads, this iPhone", true))
        // With the flag off, a phrase naming both devices, joined by "et" or by a slash, becomes
        // one "Android"; text without them is left as it is.
        assertEquals("Android", AppLanguage.androidWording("iPhone et iPad", false))
        assertEquals("Android", AppLanguage.androidWording("iPhone / iPad", false))
        assertEquals("sans plateforme", AppLanguage.androidWording("sans plateforme", false))
    }

    @Test
    fun selectedLanguageTranslatesAndUnknownChoiceFallsBackToEnglish() {
        val french = AppLanguage.gameLanguages.first { it.catalog == "fr" }
        val before = AppLanguage.revision.intValue
        AppLanguage.select(french)
        AppLanguage.select(french)
        // Choosing French a second time leaves the revision where it was: two calls, one step.
        assertEquals(before + 1, AppLanguage.revision.intValue)
        assertEquals("Jouer", tr("Play"))
        assertEquals("Untranslated text", tr("Untranslated text"))
        // An unknown code written straight into the "settings" preferences is not a language, so
        // current falls back to English.
        GameSettings.context.getSharedPreferences("settings", 0).edit().putString("gtaPortAppLanguage", "xx-XX").commit()
        assertEquals(AppLanguage.english, AppLanguage.current)
    }
}
