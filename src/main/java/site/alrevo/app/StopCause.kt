package site.alrevo.app

import java.util.Locale

/**
 * Why the game stopped, read from the game's log.
 * [find] reads the fatal-error line first and only asks the trap stack when that line names
 * no cause.
 */
data class StopCause(
    val kind: Kind,
    /** File or pack named by the log, empty when the log names none. */
    val file: String = "",
    /** Content pack the file belongs to, empty when none is known. */
    val pack: String = "",
) {
    enum class Kind {
        DAMAGED_FILE,
        MEMORY,
        CAR_LAYOUT,
        OTHER_VERSION,
        MOD_FILE,
        PACK_INCOMPLETE,
        POOL_FULL,
        SCRIPT_MOD,
        ADDON_VEHICLE,    // the following are found by the trap stack
        ADDON_SOUND,
        ADDON_MAP,
        ADDON,
    }

    /** Whether the cause points at the user's mods rather than the game files or the device. */
    val fromMods: Boolean get() = kind != Kind.DAMAGED_FILE && kind != Kind.MEMORY

    val title: String get() = when (kind) {
        Kind.DAMAGED_FILE -> tr("A game file couldn't be read")
        Kind.MEMORY -> tr("The game ran out of memory")
        // A vehicle add-on found on the trap stack shares its title with a bad seat and door
        // layout.
        Kind.CAR_LAYOUT, Kind.ADDON_VEHICLE -> tr("A vehicle mod doesn't fit this game")
        Kind.OTHER_VERSION -> tr("A mod is made for another version of the game")
        Kind.MOD_FILE -> tr("A mod file can't be used")
        Kind.PACK_INCOMPLETE -> tr("An add-on pack is incomplete")
        Kind.POOL_FULL -> tr("Too many add-ons")
        Kind.SCRIPT_MOD -> tr("A script mod filled the game's lists")
        Kind.ADDON_SOUND -> tr("A sound mod doesn't fit this game")
        Kind.ADDON_MAP -> tr("A map mod doesn't fit this game")
        Kind.ADDON -> tr("An add-on pack doesn't fit this game")
    }

    /** [mods] are the mod names to point at; the first three are named in the message. */
    fun message(mods: List<String>): String {
        // An empty mods list gives an empty string, and the branches below only use it when mods
        // is not empty.
        val list = mods.take(3).joinToString(", ") { "\"$it\"" }
        val trap = tr("Switch your add-on packs off in Settings › Mods, then back on one at a time to find it.")
        return when (kind) {
            Kind.DAMAGED_FILE -> when {
                // The mods branch wins over the file branch, so a named mod is always mentioned
                // when one is given.
                mods.isNotEmpty() && file.isEmpty() -> tr(
                    "The game couldn't read a file from the mod {arg0}. The mod may be damaged or made for another version of the game: install it again, or switch it off.", list
                )
                mods.isNotEmpty() -> tr(
                    "The game couldn't read {arg0} from the mod {arg1}. The mod may be damaged or made for another version of the game: install it again, or switch it off.", file, list
                )
                file.isEmpty() -> tr(
                    "The game couldn't read one of its files. It may be damaged or incomplete: check the game files in Settings › Game files, and keep a few GB of storage free."
                )
                else -> tr(
                    "The game couldn't read {arg0}. It may be damaged or incomplete: check the game files in Settings › Game files, and keep a few GB of storage free.", file
                )
            }
            Kind.MEMORY -> tr(
                "Close other apps and start the game again. If it keeps happening, choose a lower preset in Settings › Graphics and switch off big car or texture mods."
            )
            Kind.CAR_LAYOUT -> buildString {
                // The mod list goes first, ahead of the general explanation and the switch-off
                // steps.
                if (mods.isNotEmpty()) append(tr("Mods with seat and door layouts: {arg0}.", list)).append(' ')
                append(tr("An add-on car's seat and door layout (vehiclelayouts.meta) doesn't match this version of the game."))
                append(' '); append(trap)
            }
            Kind.ADDON_VEHICLE -> "${tr("An add-on vehicle's handling or model data doesn't match this version of the game.")} $trap"
            Kind.OTHER_VERSION -> when {
                mods.isNotEmpty() -> tr(
                    "{arg0} comes from the mod {arg1}, made for GTA V Enhanced or a newer update. This game can't load it: switch the mod off.", file, list
                )
                file.isEmpty() -> tr(
                    "A file from one of your mods was made for GTA V Enhanced or a newer update, and this game can't load it. Switch off the mod that added it in Settings › Mods."
                )
                else -> tr(
                    "{arg0} is from a mod made for GTA V Enhanced or a newer update, and this game can't load it. Switch off the mod that added it in Settings › Mods.", file
                )
            }
            Kind.MOD_FILE -> if (file.isEmpty())
                tr("A file from one of your mods can't be read by this game. Switch off the mod that added it in Settings › Mods.")
            else
                tr("{arg0} from one of your mods can't be read by this game. Switch off the mod that added it in Settings › Mods.", file)
            Kind.PACK_INCOMPLETE -> tr(
                "The add-on pack \"{arg0}\" needs a file it doesn't include. Install the mod again, or switch it off in Settings › Mods.", file
            )
            Kind.POOL_FULL -> tr(
                "The game ran out of room for what your add-on packs bring. Switch some off in Settings › Mods."
            )
            Kind.SCRIPT_MOD -> tr(
                "A script mod (a trainer or menu) kept too many cars, people or objects in the world. Start the game again, and delete what you spawn once you're done with it."
            )
            Kind.ADDON_SOUND -> "${tr("An add-on pack's sounds (often car engine sounds) don't match this version of the game.")} $trap"
            Kind.ADDON_MAP -> "${tr("An add-on map's data doesn't match this version of the game, or is damaged.")} $trap"
            Kind.ADDON -> "${tr("One of your add-on packs has data this version of the game can't use.")} $trap"
        }
    }

    companion object {
        /**
         * Find the cause in a launch log: the first fatal-error line decides, and the last
         * trap stack is read only when that line names no cause.
         */
        fun find(lines: List<String>, addonsOn: Boolean): StopCause? {
            // Only the first fatal line is read, even when later ones name a clearer cause.
            val fatal = lines.firstOrNull { it.startsWith("Fatal Error:") }
            if (fatal != null) {
                val cause = fromFatal(fatal)
                if (cause != null) {
                    // a file failure outside any known pack is put on the pack of the last
                    // changeset that was executing, unless a critical archive is missing
                    if ((cause.kind == Kind.DAMAGED_FILE || cause.kind == Kind.OTHER_VERSION)
                        && cause.pack.isEmpty()
                        && !fatal.contains("critical archive")) {
                        // The last changeset started before the failure is taken, so the lines are
                        // searched from the end. For "Executing changeset a in group b for cars",
                        // the pack becomes "cars".
                        val changeset = lines.asReversed().firstOrNull { it.startsWith("Executing changeset ") }
                        Regex("^Executing changeset \\S+ in group \\S+ for (\\S+)")
                            .find(changeset ?: "")?.let { return cause.copy(pack = it.groupValues[1]) }
                    }
                    return cause
                }
            }
            // The trap stack is searched from the end, so the last trap in the log decides.
            val trap = lines.asReversed().firstOrNull { it.startsWith("Native trap functions:") }
            return trap?.let { fromTrap(it, addonsOn) }
        }

        /** Reads a "Fatal Error:" line; null when it names no known cause. */
        fun fromFatal(line: String): StopCause? {
            val message = line.removePrefix("Fatal Error:").trim()
            // the packfile the failing read came from, when the message names one
            val packfile = Regex("\\(from registered packfile ([^)]+)\\)").find(message)?.groupValues?.get(1).orEmpty()

            // Memory checks run before the file checks, so a read request with NULL buffers is
            // reported as memory rather than as a damaged file.
            if (message.contains("Allocation error") || message.contains("not enough memory")
                || Regex("Error allocating \\d+ bytes").containsMatchIn(message)
                || Regex("^Read request .* some of which are NULL").containsMatchIn(message)) {
                return StopCause(Kind.MEMORY)
            }

            // The file is named only when the message names a registered packfile.
            if (message.startsWith("Fatal disc error")) return StopCause(
                Kind.DAMAGED_FILE,
                file = if (packfile.isNotEmpty()) base(packfile) else "",
                pack = pack(packfile),
            )
            // The path is kept as logged here, not cut to its last part.
            Regex("Short read on (\\S+)").find(message)?.let {
                return StopCause(Kind.DAMAGED_FILE, file = it.groupValues[1])
            }
            Regex("zlibInflater.* in file (\\S+)").find(message)?.let {
                return StopCause(Kind.DAMAGED_FILE, file = base(it.groupValues[1]), pack = pack(it.groupValues[1]))
            }
            Regex("Resource '([^']+)' : Invalid fixup").find(message)?.let {
                return StopCause(Kind.DAMAGED_FILE, file = it.groupValues[1])
            }
            Regex("Unable to find critical archive '([^']+)'").find(message)?.let {
                return StopCause(Kind.DAMAGED_FILE, file = base(it.groupValues[1]), pack = pack(it.groupValues[1]))
            }
            Regex("Resource '([^']+)' : chunk \\d+ of \\d+ can't go in its page map")
                .find(message)?.let {
                val f = it.groupValues[1]
                return StopCause(Kind.DAMAGED_FILE, file = base(f), pack = pack(f))
            }

            // a file with version 0 is damaged; any other mismatch is a file from another version
            Regex("Code is expecting version (\\d+) but file (\\S+) has version (\\d+)")
                .find(message)?.let {
                val version = it.groupValues[3]
                // The version is compared as text, so only the exact digits "0" count as damaged.
                return if (version == "0")
                    StopCause(Kind.DAMAGED_FILE, file = base(it.groupValues[2]), pack = pack(packfile))
                else
                    StopCause(Kind.OTHER_VERSION, file = base(it.groupValues[2]), pack = pack(packfile))
            }
            if (message.startsWith("vehicle layouts contains bad entry points")) {
                return StopCause(Kind.CAR_LAYOUT)
            }
            // names the pack when the missing file lies in one, else the file itself
            Regex("RPF file '([^']+)' is missing").find(message)?.let {
                // For "dlc_cars:/x.rpf" both file and pack are "cars". For "update/x.rpf" the file
                // is "x.rpf" and the pack is empty.
                return StopCause(Kind.PACK_INCOMPLETE, file = pack(it.groupValues[1]).ifEmpty { base(it.groupValues[1]) }, pack = pack(it.groupValues[1]))
            }
            Regex("Map changesets should be versioned, Content: (\\S+)").find(message)?.let {
                return StopCause(Kind.OTHER_VERSION, file = it.groupValues[1])
            }
            // The first word of the message is the pool name, and it is kept as the file.
            Regex("^(\\S+) Pool Full").find(message)?.let {
                // a full ScriptGuid pool is put on a script mod
                return StopCause(
                    if (it.groupValues[1].contains("ScriptGuid")) Kind.SCRIPT_MOD else Kind.POOL_FULL,
                    file = it.groupValues[1],
                )
            }
            // Returning null here skips the settings-file checks below, so find falls back to the
            // trap stack.
            if (message.startsWith("Script fault")) return null
            Regex("^(\\S+) - Unencrypted archives no longer supported").find(message)?.let {
                return StopCause(Kind.MOD_FILE, file = base(it.groupValues[1]))
            }
            // a settings or data file the game can't parse; the file name is taken from the message
            if (message.contains("gameconfig.xml") || message.contains("PauseMenu.XML")
                || Regex("from Loading (parTree from )?file '([^']+)'").containsMatchIn(message)
                || Regex("^\\w+\\(\\d+\\): Expected (float|int)").containsMatchIn(message)) {
                // A quoted .meta or .xml name is preferred over the first bare one. When neither
                // appears, the file is empty.
                val named = Regex("'([^']+\\.(meta|xml|XML))'").find(message)?.groupValues?.get(1)
                    ?: Regex("(\\S+\\.(meta|xml|XML))").find(message)?.groupValues?.get(1)
                return StopCause(Kind.MOD_FILE, file = base(named.orEmpty()))
            }
            return null
        }

        /** The last part of a path, split at either kind of slash. */
        private fun base(path: String): String = path.split('/', '\\').last()

        /** The DLC pack a path lies in; empty for the patchday pack, mp packs and paths outside a pack. */
        private fun pack(path: String): String {
            // Index 0 of the groups is the whole match, so the name is index 1. A path with no
            // "dlc" prefix and colon gives "".
            val groups = match("^dlc_?([^:/]+):", path) ?: return ""
            val name = groups[1]
            // Locale.ROOT keeps the "patchday" test the same in every device locale. Only that
            // exact name is dropped, so "patchday2" stays. The "mp" test is case-sensitive. For
            // example, "dlc_cars:/x.rpf" gives "cars", and "dlc_mpheist:/x.rpf" gives "".
            return if (name.lowercase(Locale.ROOT) != "patchday" && !name.startsWith("mp")) name else ""
        }

        private fun match(pattern: String, text: String): List<String>? =
            Regex(pattern).find(text)?.groupValues

        /** Maps the functions on a native trap stack to a cause. */
        fun fromTrap(line: String, addonsOn: Boolean): StopCause? {
            // The frames become a set, so their order on the stack and any repeats don't matter.
            val frames = line.removePrefix("Native trap functions:").split(" < ").map { it.trim() }.toSet()
            fun has(vararg names: String) = names.any { it in frames }
            // This check comes before the add-on gate, so the stack still counts as a script mod
            // with add-on packs off, provided "pg_asi_native" is also on it.
            if (has("f8694")) {
                if (!has("pg_asi_native") && !addonsOn) return null
                return StopCause(Kind.SCRIPT_MOD)
            }
            // the other traps are only put on add-on packs when they are switched on
            if (!addonsOn) return null
            // The first matching group wins, so a stack holding both vehicle and sound frames is
            // reported as a vehicle add-on.
            if (has("f79344", "f38724", "f79348")) return StopCause(Kind.ADDON_VEHICLE)
            if (has("f21159", "f6954", "f6955")) return StopCause(Kind.ADDON_SOUND)
            if (has("f47003", "f47165", "f5591", "f2302")) return StopCause(Kind.ADDON_MAP)
            if (has("f15928", "f16240", "f6050", "f46995")) return StopCause(Kind.ADDON)
            if (has("f44413")) return StopCause(Kind.POOL_FULL)
            return null
        }
    }
}
