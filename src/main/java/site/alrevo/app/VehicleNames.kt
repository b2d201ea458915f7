package site.alrevo.app

import kotlinx.coroutines.delay

/** Resolves vehicle models to names via the vehicle catalog. */
object VehicleNames {
    suspend fun name(model: Int): String? {
        Input.requestVehicleCatalog()
        // At most 40 polls 250 ms apart, about 10 seconds, then null.
        repeat(40) {
            val c = Input.vehicleCatalogCount()
            // First matching entry wins; unparseable entries are skipped.
            if (c >= 0) return (0 until c).firstNotNullOfOrNull {
                Input.vehicleCatalogEntry(it)?.let { raw -> SpawnVehicle.parse(raw)?.takeIf { v -> v.model == model }?.title }
            }
            // -1 means the catalog is not available yet; anything else is a failure
            if (c != -1) return null
            delay(250)
        }
        return null
    }
}
