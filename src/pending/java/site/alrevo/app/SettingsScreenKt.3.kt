package site.alrevo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Name and details of one save, at the top of its detail page. */
@Composable
private fun SaveInfoRow(focus: MenuFocus, save: StorySaves.Save) {
    MenuRow(
        focus,
        "info",
        save.name,
        null,
        save.details,
        Tone.NORMAL,
    )
}

/** Sends a copy of one save out through the share sheet. */
@Composable
private fun SaveExportRow(focus: MenuFocus, host: SettingsHost, save: StorySaves.Save) {
    // Uses the same export call as export-all, with the single save in a one-item list.
    MenuRow(
        focus,
        "export",
        tr("Export this save\u2026"),
        null,
        tr("To Files, AirDrop or another app"),
        Tone.ACTION,
        onClick = { host.share(StorySaves.exportCopies(listOf(save))) },
    )
}

/** Deletes one save behind a confirmation, then leaves its detail page. */
@Composable
private fun SaveDeleteRow(focus: MenuFocus, host: SettingsHost, save: StorySaves.Save, stack: PanelStack) {
    MenuRow(
        focus,
        "delete",
        tr("Delete this save"),
        null,
        tr("Asks before it deletes anything"),
        Tone.PROBLEM,
        onClick = {
            host.alert(
                MenuAlert(
                    tr("Delete \"{arg0}\"?", save.name),
                    tr("{arg0} is deleted from this device and can't be brought back. Export it first to keep a copy.", save.slotName),
                    listOf(
                        tr("Cancel") to {},
                        tr("Delete") to {
                            // Only a successful delete leaves the detail page. On failure the page
                            // stays open and a second alert shows the save's file path.
                            if (StorySaves.delete(save)) {
                                stack.pop()
                            } else {
                                host.alert(
                                    MenuAlert(
                                        tr("Couldn't delete the save"),
                                        save.file.path,
                                        listOf(tr("OK") to {}),
                                    ),
                                )
                            }
                        },
                    ),
                ),
            )
        },
    )
}

/** Every Story save as a row that opens its detail page, plus export of them all. */
@Composable
private fun SaveListPage(host: SettingsHost, stack: PanelStack) {
    // Remembered so the same focus object survives recomposition of this page.
    val focus = remember { MenuFocus {} }
    // Re-read the saves whenever a page is pushed or popped, so a deleted save drops out.
    val size = stack.pages.size
    // Keyed on the page count alone, so the list is not re-read if saves change while no page is
    // pushed or popped.
    val saves = remember(size) { StorySaves.all() }
    MenuList {
        menuHeader(tr("Story saves"))
        // With no saves a placeholder row stands in, and the divider below still shows.
        if (saves.isEmpty()) {
            item {
                MenuRow(
                    focus,
                    "none",
                    tr("No Story saves yet"),
                    null,
                    tr("Saves made in Story mode show up here."),
                    Tone.DIM,
                )
            }
        }
        for (save in saves) {
            // The file name is both the list key and the row's focus id, which keeps a row tied to
            // its save when the list is re-read.
            item(key = save.file.name) {
                MenuRow(
                    focus,
                    save.file.name,
                    save.name,
                    null,
                    save.details,
                    chevron = true,
                    onClick = {
                        stack.push(PanelPage(save.name) { pageStack ->
                            SaveDetailPage(host, pageStack, save)
                        })
                    },
                )
            }
        }
        item { MenuDivider() }
        if (saves.isNotEmpty()) {
            // Export-all and its trailing divider appear only when there is at least one save. The
            // subtitle reads "1 save" for exactly one, otherwise e.g. "3 saves".
            item(key = "exportAll") {
                MenuRow(
                    focus,
                    "exportAll",
                    tr("Export all saves\u2026"),
                    null,
                    if (saves.size == 1) tr("1 save") else tr("{arg0} saves", saves.size),
                    Tone.ACTION,
                    onClick = { host.share(StorySaves.exportCopies(saves)) },
                )
            }
            item { MenuDivider() }
        }
    }
}
