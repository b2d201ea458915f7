package site.alrevo.app

// every item shares the same content type
class SettingsItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws on an out-of-range index, matching the key lookup.
        items[index]
        return null
    }
}
