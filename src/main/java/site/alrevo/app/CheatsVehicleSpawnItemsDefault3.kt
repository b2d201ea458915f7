package site.alrevo.app

internal class VehicleSpawnItemsDefault3(
    private val contentType: (Any?) -> (Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same index lookup as the key adapter, but yields the content type.
        return contentType.invoke(items[index])
    }
}
