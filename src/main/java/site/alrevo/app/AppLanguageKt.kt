@file:JvmName("AppLanguageKt")

package site.alrevo.app

fun tr(text: String): String = AppLanguage.choose(text)

/**
 * Arguments are stringified and filled into the translated format's {argN} placeholders.
 */
fun tr(text: String, vararg arguments: Any): String =
    AppLanguage.interpolate(AppLanguage.choose(text), arguments.map { it.toString() })
