package plan.jiyiho.cn.tally.screens

/** Content type for indexed items; always null. */
class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Out-of-range i still throws here before null is returned.
        items[i]
        return null
    }
}
