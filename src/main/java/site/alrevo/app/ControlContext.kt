package site.alrevo.app

/**
 * Which set of controls applies.
 */
enum class ControlContext {
    /** On foot. */
    ON_FOOT,
    /** Car. */
    CAR,
    /** Motorcycle. */
    BIKE,
    /** Bicycle. */
    BICYCLE,
    /** Boat. */
    BOAT,
    /** Submarine. */
    SUB,
    /** Helicopter. */
    HELI,
    /** Aeroplane. */
    PLANE,
    /** Pause menu is open. */
    MENU;

    /**
     * ON_FOOT and MENU count as neither driving nor flying.
     */
    val driving: Boolean get() = this in setOf(CAR, BIKE, BICYCLE, BOAT, SUB)
    val flying: Boolean get() = this == HELI || this == PLANE

    companion object {
        /**
         * Picks the context from the vehicle code; an open pause menu wins over everything.
         * Unknown codes classify as [CAR].
         */
        fun of(vehicleClass: Int, inPauseMenu: Boolean): ControlContext = when {
            inPauseMenu -> MENU
            // Zero means no vehicle, so this must follow the menu check.
            vehicleClass == 0 -> ON_FOOT
            vehicleClass == 2 -> PLANE
            vehicleClass == 14 -> BOAT
            vehicleClass == 13 -> BICYCLE
            vehicleClass == 12 -> BIKE
            // Codes 9, 10 and 11 all map to HELI.
            vehicleClass in 9..11 -> HELI
            vehicleClass == 16 -> SUB
            else -> CAR
        }
    }
}
