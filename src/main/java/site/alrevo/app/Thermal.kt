package site.alrevo.app

/** Device thermal status as reported by the system. */
object Thermal {
    /** PowerManager's thermal status levels: NONE/LIGHT/MODERATE/SERIOUS/CRITICAL/EMERGENCY/SHUTDOWN = 0…6. */
    const val SERIOUS = 3

    /** Latest thermal status (0 = NONE … 6 = SHUTDOWN). */
    var status: Int = 0
}
