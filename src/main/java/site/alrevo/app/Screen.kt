package site.alrevo.app

/** The game's screen size in pixels and the display's highest refresh rate. */
object Screen {
    /**
     * Defaults until set: 60 Hz, 1920x1080 pixels.
     */
    var maxRefreshRate: Int = 60

    var nativeHeight: Int = 1080

    var width: Int = 1920
}
