package site.alrevo.app

/** Whether the welcome has been shown. */
object Welcome {
    /**
     * Not cached; every access reads or writes the "welcomeShown" setting.
     */
    var shown: Boolean
        get() = GameSettings.defaults.bool("welcomeShown")
        set(v) { GameSettings.defaults.set("welcomeShown", v) }
}
