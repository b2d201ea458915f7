/*
 * Describes each graphics preset: its stored integer picks a translated title, render height and
 * description from parallel lists, and each preset also has a fixed set of engine command-line
 * options. Presets are looked up from their stored integer through the companion object.
 */
package site.alrevo.app

/** Resolution presets, each with its title, render height, description and engine options. */
enum class GraphicsPreset(val raw: Int) {
    /**
     * The raw values run from -1 to 5 with no gaps, so raw + 1 is a valid index into each list
     * below; a new entry needs a matching element in every list, in the same order.
     */
    LITE(-1), BATTERY(0), PERFORMANCE(1), BALANCED(2), QUALITY(3), ULTRA(4), MAX(5);
    val title: String get() = listOf(tr("Ultra Performance"), tr("Battery"), tr("Performance"),
        tr("Balanced"), tr("Quality"), tr("Ultra"), tr("Max"))[raw + 1]
    /**
     * For example, BALANCED has raw 2, which gives index 3 and a height of 720; LITE and BATTERY
     * both give 432.
     */
    val height: Int get() = listOf(432, 432, 540, 720, 900, 1080, 1290)[raw + 1]
    val detail: String get() = listOf(
        tr("For iPhones with little memory: lower detail and draw distance, so the world keeps loading"),
        tr("Lowest load, longest play time"), tr("Today's tested setup for 6 GB iPhones"),
        tr("Sharper image and shadows"), tr("Higher detail textures, effects and draw distance"),
        tr("1080p with high shaders, shadows and reflections"),
        tr("Near-native resolution, high textures and full draw distance (newest Pro phones)"))[raw + 1]
    /** The engine command-line options for this preset. */
    val engineOptions: List<String> get() = when (this) {
        // These three presets pass identical options, so they differ only in title, description
        // and height.
        LITE, BATTERY, PERFORMANCE -> listOf(
            "-shaderQuality=1", "-textureQuality=0", "-shadowQuality=-1", "-reflectionQuality=0",
            "-particleQuality=0", "-grassQuality=0", "-cityDensity=0",
            "-lodScale=0", "-pedLodBias=0", "-vehicleLodBias=0",
            "-pedVariety=0", "-vehicleVariety=0")
        BALANCED -> listOf(
            "-shaderQuality=1", "-textureQuality=0", "-shadowQuality=0", "-reflectionQuality=0",
            "-particleQuality=0", "-grassQuality=0", "-cityDensity=0.2",
            "-lodScale=0.2", "-pedLodBias=0", "-vehicleLodBias=0",
            "-pedVariety=0.2", "-vehicleVariety=0.2")
        QUALITY -> listOf(
            "-shaderQuality=1", "-textureQuality=1", "-shadowQuality=0", "-reflectionQuality=1",
            "-particleQuality=1", "-grassQuality=1", "-cityDensity=0.4",
            "-lodScale=0.4", "-pedLodBias=0.2", "-vehicleLodBias=0.2",
            "-pedVariety=0.4", "-vehicleVariety=0.4")
        ULTRA -> listOf(
            "-shaderQuality=2", "-textureQuality=1", "-shadowQuality=1", "-reflectionQuality=2",
            "-particleQuality=1", "-grassQuality=1", "-cityDensity=0.6",
            "-lodScale=0.6", "-pedLodBias=0.4", "-vehicleLodBias=0.4",
            "-pedVariety=0.6", "-vehicleVariety=0.6")
        // MAX raises every quality setting to 2, and city density and LOD scale to 1.
        MAX -> listOf(
            "-shaderQuality=2", "-textureQuality=2", "-shadowQuality=2", "-reflectionQuality=2",
            "-particleQuality=2", "-grassQuality=2", "-cityDensity=1",
            "-lodScale=1", "-pedLodBias=0.6", "-vehicleLodBias=0.6",
            "-pedVariety=0.8", "-vehicleVariety=0.8")
    }

    companion object {
        /**
         * Returns null for a value that no preset has, such as 6 or -2, so callers must handle a
         * missing preset.
         */
        fun of(raw: Int) = entries.firstOrNull { it.raw == raw }
        /** All presets, lowest to highest. */
        val available: List<GraphicsPreset> get() = entries.toList()
    }
}
