package site.alrevo.app

/** One selectable value: the raw value, its label, an optional subtitle and whether it can be picked. */
internal data class Choice<T>(val value: T, val title: String, val subtitle: String? = null, val enabled: Boolean = true)
