/*
 * Builds the Compose panels for the cheats menu. These are a main list, a money page, a searchable
 * vehicle spawner and a sub-page for a native cheat group's actions. CheatsPage pushes PanelPage
 * entries onto the PanelStack, and their content lambdas render the sub-pages. Rows hand work to
 * SettingsHost (nativeCheat, storyCheat, setMoney, spawnVehicle) or flip Input's cheat toggles.
 * The spawner first asks Input to build a vehicle catalog, then polls it until it is ready before
 * parsing and sorting the entries.
 */
package site.alrevo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import kotlinx.coroutines.delay

@Composable
private fun CheatOptionsPage(host: SettingsHost, group: NativeCheatGroup) {
    // The sub-page remembers its own MenuFocus, built with an empty lambda, rather than reusing
    // the parent page's focus.
    val focus = remember { MenuFocus {} }
    MenuList(content = {
        group.actions.forEach { action ->
            item(action.title) {
                // The click lambda is remembered per host and action, so recomposition keeps the
                // same instance.
                MenuRow(focus, action.title, tr(action.title), onClick = remember(host, action) { { host.nativeCheat(action) } })
            }
        }
    })
}

@Composable internal fun CheatsPage(host: SettingsHost, stack: PanelStack, focus: MenuFocus) {
    MenuList(content = {
        menuHeader(tr("Cheats"))
        item("spawn") {
            MenuRow(focus, "spawn", tr("Spawn vehicle"), tr("Search all vehicles available in this game"),
                chevron = true,
                onClick = remember(stack, host) { { stack.push(PanelPage(tr("Spawn vehicle"), tr("The vehicle appears in front of you when the game resumes. The menu keeps your last two vehicles: spawning another removes one of them that nobody is in. Aircraft need open space and boats need water.")) { VehicleSpawnPage(host) }) } })
        }
        item("money") {
            MenuRow(focus, "money", tr("Set money"), tr("Type an amount for the character you're playing. Handy if the old \$0 bug took yours."),
                chevron = true,
                onClick = remember(stack, host) { { stack.push(PanelPage(tr("Set money"), tr("The money of the character you're playing (Michael, Franklin or Trevor) becomes this amount. Save the game to keep it.")) { SetMoneyPage(host) }) } })
        }
        NativeCheatGroup.all.forEach { group ->
            item("native:${group.title}") {
                // The toggle is copied into a local so the null check smart-casts it. A group with
                // a toggle shows a switch bound to Input's cheat state, and its actions are not
                // listed.
                val toggle = group.toggle
                if (toggle != null) MenuToggleRow(focus, group.title, tr(group.title), tr(group.detail), Input.cheatEnabled(toggle), onToggle = remember(toggle) { { Input.setCheatEnabled(toggle, it) } })
                else MenuRow(focus, group.title, tr(group.title), tr(group.detail),
                    chevron = group.actions.size > 1,
                    onClick = remember(group, host, stack) {
                        {
                            // A group with exactly one action runs it at once. Any other count
                            // opens CheatOptionsPage, which matches the chevron flag set above.
                            if (group.actions.size == 1) host.nativeCheat(group.actions[0])
                            else stack.push(PanelPage(tr(group.title), tr(group.detail)) { CheatOptionsPage(host, group) })
                        }
                    })
            }
        }
        StoryCheat.all.forEach { cheat ->
            item("story:${cheat.title}") {
                // Story cheats have no sub-page; a click goes straight to the host.
                MenuRow(focus, cheat.title, tr(cheat.title), tr(cheat.detail), onClick = remember(host, cheat) { { host.storyCheat(cheat) } })
            }
        }
    })
}

@Composable
private fun SetMoneyPage(host: SettingsHost) {
    val focus = remember { MenuFocus {} }
    // This holds the typed amount as text, kept to digits by the field's change handler.
    var money by remember { mutableStateOf("") }
    // The last preset is Int.MAX_VALUE (2,147,483,647), the largest amount setMoney can take as an
    // Int.
    val presets = listOf(1_000_000, 10_000_000, 100_000_000, 1_000_000_000, Int.MAX_VALUE)
    MenuList(content = {
        presets.forEach { amount ->
            item("a$amount") { MenuRow(focus, "a$amount", "\$" + NumberFormat.getIntegerInstance().format(amount),
                onClick = remember(host, amount) { { host.setMoney(amount) } }) }
        }
        item("own") {
            // Both the keyboard's done action and the Set row below pass through applyMoney, so
            // they parse and clamp the text the same way.
            MenuTextField(money, "1000000", number = true, changed = { money = it.filter(Char::isDigit) }, done = remember(host) { { applyMoney(money, host) } })
        }
        item("set") { MenuRow(focus, "set", tr("Set"), tone = Tone.ACTION, onClick = remember(host) { { applyMoney(money, host) } }) }
    })
}

/**
 * The text is cut to 10 digits, which always fits a Long, then clamped to Int range. For example,
 * "99999999999" becomes 9999999999 and then 2147483647. Text with no digits parses to null, and
 * nothing is set.
 */
internal fun applyMoney(money: String, host: SettingsHost) {
    money.filter(Char::isDigit).take(10).toLongOrNull()?.let { host.setMoney(minOf(it, Int.MAX_VALUE.toLong()).toInt()) }
}

@Composable
private fun VehicleSpawnPage(host: SettingsHost) {
    val focus = remember { MenuFocus {} }
    // Null means the catalog has not been read yet, which lets the overlay tell loading apart from
    // an empty catalog.
    var vehicles by remember { mutableStateOf<List<SpawnVehicle>?>(null) }
    var message by remember { mutableStateOf(tr("Reading available vehicles…")) }
    var search by remember { mutableStateOf("") }
    var enter by remember { mutableStateOf(true) }

    // Polls the catalog every 250 ms until it is ready, giving up after 15 seconds.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the catalog is requested once when the page enters
        // composition.
        Input.requestVehicleCatalog()
        val started = System.currentTimeMillis()
        while (true) {
            val count = Input.vehicleCatalogCount()
            // A count of 0 or more means ready, and -1 means still pending. Any other negative
            // count fails at once.
            if (count >= 0) {
                // Indexes whose entry comes back null are skipped. The list is sorted by title,
                // with name breaking ties.
                vehicles = (0 until count).mapNotNull { Input.vehicleCatalogEntry(it)?.let { entry -> SpawnVehicle.parse(entry) } }
                    .sortedWith(compareBy({ it.title }, { it.name }))
                break
            }
            // At 250 ms per poll, about 60 pending answers pass before the 15-second limit ends
            // the wait.
            if (count != -1 || System.currentTimeMillis() - started > 15_000) {
                message = tr("Vehicles are unavailable. Return to gameplay, then reopen this menu.")
                break
            }
            delay(250)
        }
    }

    // This is empty both while loading and after a failure, so the counter and the list stay
    // hidden in those cases.
    val all = vehicles.orEmpty()
    val matches = all.filter { it.matches(search) }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The done action spawns the first match in sorted order, if any. Remembering it
                // keyed on matches keeps it in step with the current filter.
                MenuTextField(search, tr("Search"), number = false, changed = { search = it },
                    done = remember(matches, host) { { matches.firstOrNull()?.let { host.spawnVehicle(it, enter) } } })
            }
            // The counter shows filtered over total, for example "3 / 512", but only once vehicles
            // exist.
            if (all.isNotEmpty()) Label("${matches.size} / ${all.size}", MenuStyle.body(13f, MenuStyle.dimText), Modifier.padding(horizontal = 8.dp))
        }
        Box(Modifier.weight(1f)) {
            MenuList(content = {
                item("enter") {
                    // The enter flag is passed to every spawnVehicle call from this page,
                    // including the search field's done action.
                    MenuToggleRow(focus, "enter", tr("Enter vehicle"), null, enter, onToggle = { enter = it })
                }
                // One row a vehicle: the display name, then spawn name and category as the detail line.
                // Every item gets null as its content type, so all rows share one content type.
                items(matches, key = { vehicle -> "${vehicle.model}:${vehicle.name}" }, contentType = { null }) { veh ->
                    val spawn: () -> Unit = remember(host, veh) {
                        { host.spawnVehicle(veh, enter) }
                    }
                    // The focus key uses the same model:name string as the list item key.
                    MenuRow(focus, "${veh.model}:${veh.name}", veh.title, "${veh.name} · ${veh.category}", onClick = spawn)
                }
            })
            // The overlay picks one message in order: the loading or failure message, then an
            // empty catalog, then no search matches.
            if (vehicles == null || all.isEmpty() || matches.isEmpty()) Label(when {
                vehicles == null -> message
                all.isEmpty() -> tr("No vehicles are available yet. Return to gameplay, then reopen this menu.")
                else -> tr("No matching vehicles")
            }, MenuStyle.body(16f, MenuStyle.dimText), Modifier.align(Alignment.Center).padding(24.dp))
        }
    }
}
