/*
 * Builds a lazy-list key for an index by passing that index and its group to key.
 */
package plan.jiyiho.cn.tally.screens

internal class TxnSearchItemKey(
    private val key: (Int, BillGroup) -> Any,
    private val items: List<BillGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
