package site.alrevo.app

/** Bir spawn aracı. [name] = oyunun model adı, [title] = ekran adı. */
class SpawnVehicle(
    val model: Int,
    val name: String,
    val title: String,
    val category: String,
) {
    /** Boşlukla ayrılmış sorgunun HEPSİ başlık/ad/kategoride geçiyorsa eşleşir. */
    fun matches(query: String): Boolean {
        val parts = query.split(' ').filter { it.isNotBlank() }
        if (parts.isEmpty()) return true
        val hay = "$title $name $category"
        return parts.all { hay.contains(it, ignoreCase = true) }
    }

    companion object {
        // class_id → kategori; aralık dışı değerler "Other" olur.
        private val classes = listOf(
            "Compacts", "Sedans", "SUVs", "Coupes", "Muscle",
            "Sports classics", "Sports", "Super", "Motorcycles", "Off-road",
            "Industrial", "Utility", "Vans", "Cycles", "Boats",
            "Helicopters", "Planes", "Service", "Emergency", "Military", "Commercial",
        )

        /** "modelhash class_id model_name Görünür Ad" satırını ayrıştırır. */
        fun parse(line: String): SpawnVehicle? {
            val p = line.split(' ', limit = 4)
            if (p.size != 4) return null
            val name = p[2]
            val cls = p[1].toLongOrNull()?.toInt() ?: 99
            val model = p[0].toLong().toInt()
            // Görünür ad boşsa model adının ilk harfini büyüt.
            val label = p[3].ifEmpty {
                name.replaceFirstChar { it.uppercase() }
            }
            val cat = if (cls in classes.indices) classes[cls] else "Other"
            return SpawnVehicle(model, name, label, tr(cat))
        }
    }
}
