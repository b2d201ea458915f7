package site.alrevo.app

import java.util.Locale
import java.util.TimeZone

/**
 * The warning that the app is free, shown a set number of times to players whose time zone or
 * region is counted as Asian, or always while forced.
 */
internal object ScamWarning {
    private const val showsKey = "scamWarningShows"

    /** How many times the warning is shown. */
    const val TIMES = 2

    const val TITLE = "This app is free"

    const val BODY =
        "If you paid for this app, you were scammed. It is completely free, and no one is allowed to sell it. Get it and its updates only from official-site.example or our Telegram and Discord."

    /** Russian zones outside the Asia/ prefix that still count. */
    private val russianEuropeanZones =
        setOf(
            "Europe/Moscow", "Europe/Kaliningrad", "Europe/Samara", "Europe/Volgograd",
            "Europe/Kirov", "Europe/Astrakhan", "Europe/Saratov", "Europe/Ulyanovsk",
            "W-SU",
        )

    /** Asia/ zones that do not count. */
    private val excludedZones =
        setOf(
            "Asia/Jerusalem",
            "Asia/Tel_Aviv",
            "Asia/Gaza",
            "Asia/Hebron",
            "Asia/Beirut",
            "Asia/Damascus",
            "Asia/Amman",
            "Asia/Baghdad",
            "Asia/Kuwait",
            "Asia/Riyadh",
            "Asia/Qatar",
            "Asia/Bahrain",
            "Asia/Dubai",
            "Asia/Muscat",
            "Asia/Aden",
            "Asia/Tehran",
            "Asia/Nicosia",
            "Asia/Famagusta",
            "Asia/Istanbul",
            "Asia/Tokyo",
            "Asia/Seoul",
        )

    /**
     * Upper-case country codes; the region is upper-cased before lookup.
     */
    private val asianRegions =
        setOf(
            "RU", // Russia
            // East Asia
            "CN", "HK", "MO", "TW", "KP", "MN",
            // Southeast Asia
            "BN", "KH", "ID", "LA", "MY", "MM", "PH", "SG", "TH", "TL", "VN",
            // South Asia
            "AF", "BD", "BT", "IN", "MV", "NP", "PK", "LK", "IO",
            // Central Asia
            "KZ", "KG", "TJ", "TM", "UZ",
            // Asian parts of the Caucasus
            "AM", "AZ", "GE",
        )

    /** Shows the warning regardless of the count and location. */
    var forced = false

    /**
     * forced overrides both count and location. Otherwise it shows while shows < TIMES, so twice.
     */
    val shouldShow: Boolean
        get() = forced || (shows < TIMES && isInAsia())

    fun countShow() {
        // A missing or non-numeric stored count reads as 0, so counting restarts.
        GameSettings.defaults.set(showsKey, (shows + 1).toString())
    }

    val shows: Int
        get() = GameSettings.defaults.string(showsKey)?.toIntOrNull() ?: 0

    /** True when the time zone or the region is counted as Asian. */
    fun isInAsia(
        zone: String = TimeZone.getDefault().id,
        region: String? = Locale.getDefault().country.ifEmpty { null },
    ): Boolean {
        // && binds before ||, so an Asia/ zone counts unless excluded, and the listed Russian
        // zones always count.
        if (zone.startsWith("Asia/") && zone !in excludedZones || zone in russianEuropeanZones) {
            return true
        }
        // Either test suffices, e.g. Europe/Berlin with region IN counts. An empty country became
        // null and never matches.
        if (region != null && region.uppercase() in asianRegions) return true
        return false
    }
}
