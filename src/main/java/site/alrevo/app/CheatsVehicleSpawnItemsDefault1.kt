package site.alrevo.app

/** Default content type for the vehicle list items: none. */
internal object VehicleSpawnItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
