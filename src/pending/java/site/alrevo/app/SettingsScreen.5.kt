package site.alrevo.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun languagePageItems(
    host: SettingsHost,
    focus: MenuFocus,
    state: MutableIntState,
    stack: PanelStack,
    menuList: LazyListScope,
) {
    menuList.menuHeader(tr("Language"))

    // Lazy list keys must be unique within the list, and each key here matches its row's focus id.
    menuList.item("language") {
        MenuChoiceRow(
            focus = focus, id = "language",
            title = tr("App language"), detail = tr("Language for menus and settings"),
            choices = AppLanguage.allCases.map { Choice(it, it.name) },
            value = AppLanguage.current,
            onChange = {
                AppLanguage.select(it)
                // Bump the page counter.
                state.intValue = state.intValue + 1
            },
        )
    }

    // Save import and management, hidden while the engine runs.
    if (!host.engineRunning) {
        // This header, the save rows, the Sandbox switches and the closing spacer are all left out
        // whenever host.engineRunning is true.
        menuList.menuHeader(tr("Saves"))
        menuList.item("import") {
            MenuRow(
                focus, "import", tr("Import a Story save…"),
                tr("A save file from a PC or a friend (named like SGTA50000). It goes into a free save slot; load it in the game: Pause › Game › Load Game."),
                tone = Tone.ACTION,
                onClick = {
                    host.pickFile { uri ->
                        host.alert(when (val r = StorySaves.importSave(uri)) {
                            is StorySaves.Outcome.Imported -> MenuAlert(
                                tr("Save imported"),
                                tr("\"{arg0}\" is in save slot {arg1}. Start Story mode, then load it: Pause › Game › Load Game.", r.title, r.slot),
                                listOf(tr("OK") to {}),
                            )
                            is StorySaves.Outcome.Failed -> MenuAlert(
                                tr("Couldn't import the save"), r.message, listOf(tr("OK") to {}),
                            )
                        })
                    }
                },
            )
        }
        menuList.item("manage") {
            MenuRow(
                focus, "manage", tr("Manage saves"),
                tr("See your Story saves, export them to Files or another device, or delete one."),
                tone = Tone.ACTION,
                submenu = true,
                onClick = {
                    stack.push(PanelPage(tr("Manage saves")) { SaveListPage(host, it) })
                },
            )
        }

        // "Keep this for next time" switches for the Sandbox options,
        // identified by their index in this list.
        listOf(
            tr("Sandbox: keep the character") to
                tr("The next Sandbox session starts as the character you played last (Michael, Franklin or Trevor)."),
            tr("Sandbox: keep the place") to
                tr("The next Sandbox session starts where you were last on the ground."),
            tr("Sandbox: keep God mode and Never wanted") to
                tr("The next Sandbox session starts with these two switches as you left them."),
        ).forEachIndexed { i, (title, detail) ->
            menuList.item("sandboxKeep$i") {
                // Each switch reads and writes its setting by position i, and its item key and
                // focus id use i too, so reordering this list changes which stored setting each
                // row controls.
                MenuToggleRow(
                    focus, "sandboxKeep$i",
                    title, detail,
                    value = GameSettings.sandboxKeeps(i),
                    onChange = {
                        GameSettings.setSandboxKeeps(i, it)
                        // Bump the page counter.
                        state.intValue = state.intValue + 1
                    },
                )
            }
        }

        menuList.item { Spacer(Modifier.height(2.dp)) }
    }
}

/** One save's page: its info, export and delete. */
@Composable
private fun SaveDetailPage(host: SettingsHost, stack: PanelStack, save: StorySaves.Save) {
    // remember keeps one MenuFocus for as long as this page stays in composition.
    val focus = remember { MenuFocus {} }
    MenuList {
        item { saveInfoRow(focus, save, this) }
        item("export") { exportSaveRow(focus, host, save, this) }
        item("delete") { deleteSaveRow(focus, host, save, stack, this) }
        item { Spacer(Modifier.height(2.dp)) }
    }
}
