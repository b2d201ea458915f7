package site.alrevo.app

internal class VehicleSpawnItemsDefault2(
    private val key: (Any?) -> (Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Maps a row index to the key of the item at that index.
        return key.invoke(items[index])
    }
}
