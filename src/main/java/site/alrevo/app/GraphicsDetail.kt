package site.alrevo.app

import kotlin.math.roundToInt

/** One display option: the engine's slider positions and their names. */
data class GraphicsDetail(val option: String, val title: String, val values: List<String>, val names: List<String>) {
    /** The name of a value; an unlisted number is shown as a percentage when all names are percentages. */
    fun name(value: String): String = values.indexOf(value).takeIf { it >= 0 }?.let(names::get)
        ?: value.toDoubleOrNull()?.takeIf { names.all { name -> name.endsWith("%") } }?.let {
            "${(it * 100).roundToInt()}%"
        } ?: value

    /** The value a preset itself uses, or the first value if it sets none. */
    fun presetValue(preset: GraphicsPreset): String =
        preset.engineOptions.find { it.startsWith("-$option=") }?.drop(option.length + 2) ?: values[0]

    /**
     * presetValue falls back to the first value in each list when a preset does not set that
     * option.
     */
    companion object {
        /**
         * Built anew on every read, so tr runs on each access. The percentage names let name()
         * show unlisted values such as 0.5 as "50%".
         */
        val all: List<GraphicsDetail>
            get() = listOf(
                GraphicsDetail("textureQuality", tr("Textures"), listOf("0", "1", "2"), listOf(tr("Low"), tr("High"), tr("Very high"))),
                GraphicsDetail("shaderQuality", tr("Shaders"), listOf("1", "2"), listOf(tr("High"), tr("Very high"))),
                GraphicsDetail("shadowQuality", tr("Shadows"), listOf("-1", "0", "1", "2"), listOf(tr("Off"), tr("Low"), tr("High"), tr("Very high"))),
                GraphicsDetail("reflectionQuality", tr("Reflections"), listOf("0", "1", "2"), listOf(tr("Low"), tr("High"), tr("Very high"))),
                GraphicsDetail("lodScale", tr("Draw distance"), listOf("0", "0.2", "0.4", "0.6", "0.8", "1"), listOf("0%", "20%", "40%", "60%", "80%", "100%")),
                GraphicsDetail("grassQuality", tr("Grass"), listOf("0", "1", "2"), listOf(tr("Low"), tr("High"), tr("Very high"))),
                GraphicsDetail("particleQuality", tr("Particles"), listOf("0", "1", "2"), listOf(tr("Low"), tr("High"), tr("Very high"))),
                GraphicsDetail("cityDensity", tr("Traffic and people"), listOf("0", "0.2", "0.4", "0.6", "0.8", "1"), listOf("0%", "20%", "40%", "60%", "80%", "100%")),
            )
    }
}
