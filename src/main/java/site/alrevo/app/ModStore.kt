package site.alrevo.app

import java.io.File

/** The mods installed under [Paths.mods]: a folder each, named "<name>.off" while switched off. */
object ModStore {
    /** [files] counts the mod's files; [waiting], those in .pending until the game starts. */
    data class Installed(val name: String, val folder: File, val enabled: Boolean, val files: Int, val waiting: Int)

    fun installed(): List<Installed> = Paths.mods.listFiles().orEmpty()
        .filter { it.isDirectory && !it.name.startsWith(".") }
        .map { folder ->
            val pending = File(folder, ".pending").listFiles().orEmpty().size
            val files = folder.walkTopDown().count { it.isFile } - pending
            Installed(folder.name.removeSuffix(".off"), folder, !folder.name.endsWith(".off"), files, pending)
        }
        .sortedBy { it.name.lowercase() }

    fun enabledCount(): Int = installed().count { it.enabled }
}
