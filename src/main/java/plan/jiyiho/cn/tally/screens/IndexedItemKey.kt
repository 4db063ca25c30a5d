package plan.jiyiho.cn.tally.screens

/** Maps an index to the key computed from the index and its item. */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
