package site.alrevo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One row: the display name, then spawn name and category as the detail line. */
internal class VehicleSpawnItemsDefault4(
    private val items: List<SpawnVehicle>,
    private val focus: MenuFocus,
    private val host: SettingsHost,
    private val enter: MutableState<Boolean>,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val veh: SpawnVehicle = items[index]
        // Remembered per host and vehicle only; enter is read when the row fires, so its current
        // value applies.
        val spawn: () -> Unit = remember(host, veh) {
            { host.spawnVehicle(veh, enter.value) }
        }
        // Row id is model and spawn name joined by a colon.
        MenuRow(focus, "${veh.model}:${veh.name}", veh.title, detail = "${veh.name} · ${veh.category}", onEnter = spawn)
    }
}
