package site.alrevo.app

/** A cheat the engine runs itself, handed to [SettingsHost.nativeCheat]. */
class NativeCheatAction(val title: String)
