package site.alrevo.app

/** the key of the item at an index */
class SettingsItemKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    /**
     * The item is read by index, so an index past the end throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
