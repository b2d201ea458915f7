/*
 * Holds a piece's position offset and scale, defaulting to no shift at scale 1.
 */
package site.alrevo.app

data class HUDOffset(val dx: Double = 0.0, val dy: Double = 0.0, val scale: Double = 1.0)
