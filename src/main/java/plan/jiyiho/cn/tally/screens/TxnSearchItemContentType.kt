package plan.jiyiho.cn.tally.screens

// Day groups share no content type.
internal class TxnSearchItemContentType(
    private val items: List<BillGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though null is returned.
        items[index]
        return null
    }
}
