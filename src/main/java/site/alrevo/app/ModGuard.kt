package site.alrevo.app

/** Tracks whether a start with mods on failed, and the switch for
 *  starting without mods. */
object ModGuard {

    /** Whether the current start runs without mods. */
    var startsWithoutMods = false
        private set

    private val defaults get() = GameSettings.defaults

    /** Whether the Mods folder holds any file outside switched-off
     *  and pending folders. */
    val anyModsOn: Boolean
        get() = Paths.mods.walkTopDown()
            .onEnter { !it.name.endsWith(".off") && it.name != ".pending" }
            .any { it.isFile && it.name != "README.txt" && !it.name.startsWith(".") }

    /** "Start without mods" is armed for the next start. */
    var withoutModsNextStart: Boolean
        get() = defaults.bool("modGuardWithoutMods")
        set(v) = defaults.set("modGuardWithoutMods", v)

    /** Whether the previous start stopped with mods on. Clears the
     *  markers either way. */
    fun previousStartFailedWithMods(bootPending: Boolean): Boolean {
        // With bootPending, a start that never settled counts as stopped even if
        // stoppedWhileStarting never ran.
        val stopped = defaults.bool("modGuardStoppedWithMods") ||
            (bootPending && defaults.bool("modGuardBootWithMods"))
        defaults.set("modGuardStoppedWithMods", false)
        defaults.set("modGuardBootWithMods", false)
        // Both markers are already cleared, so a failure is reported once. It also reports false
        // if no mods are on any more.
        return stopped && anyModsOn
    }

    /** A start settled: the boot marker is cleared. */
    fun startedStably() {
        defaults.set("modGuardBootWithMods", false)
    }

    /** Called as a start begins: consumes the without-mods switch and
     *  books the boot marker. */
    fun starting(): Boolean {
        startsWithoutMods = withoutModsNextStart
        // The switch is one-shot: it covers this start only.
        withoutModsNextStart = false
        // The boot marker is set only when this start actually runs with mods.
        defaults.set("modGuardBootWithMods", !startsWithoutMods && anyModsOn)
        defaults.set("modGuardStoppedWithMods", false)
        return startsWithoutMods
    }

    /** A stop during a start with mods on marks it as failed with mods. */
    fun stoppedWhileStarting() {
        if (defaults.bool("modGuardBootWithMods"))
            defaults.set("modGuardStoppedWithMods", true)
    }
}
