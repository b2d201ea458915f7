package site.alrevo.app

// The app's version name, "?" until set.
object BuildConfigVersion {
    /**
     * Plain var, so the last write wins.
     */
    var name = "?"
}
