package site.alrevo.app

/**
 * A cheat the engine runs itself, handed to [SettingsHost.nativeCheat]: the host queues
 * [command] with its [value] through Input.queueCheat and reads the answer from Input.cheatStatus.
 */
class NativeCheatAction(val title: String, val command: Int, val value: Int = 0)

/**
 * A row of the Cheats page: an on/off switch when [toggle] names an engine cheat
 * (Input.cheatEnabled/setCheatEnabled), else its [actions]. Titles and details are English keys for tr().
 */
class NativeCheatGroup(val title: String, val detail: String, val toggle: Int? = null, val actions: List<NativeCheatAction> = emptyList()) {
    companion object {
        // Switches are engine cheat ids; actions are queueCheat commands: 1 repair, 2 weather, 3 time (value: the hour).
        val all = listOf(
            NativeCheatGroup("God mode", "You take no damage.", toggle = 0),
            NativeCheatGroup("Never wanted", "The police never come after you.", toggle = 1),
            NativeCheatGroup("Repair vehicle", "Fixes the vehicle you're in.", actions = listOf(NativeCheatAction("Repair vehicle", 1))),
            NativeCheatGroup("Weather", "Changes the weather.", actions = listOf(NativeCheatAction("Clear", 2, 0), NativeCheatAction("Rain", 2, 1))),
            NativeCheatGroup("Time", "Sets the time of day.", actions = listOf(NativeCheatAction("Noon", 3, 12), NativeCheatAction("Midnight", 3, 0))),
        )
    }
}
