/*
 * Opens the search panel by setting the shared searchOpen flag.
 */
package plan.jiyiho.cn.tally.screens

internal class OpenSearchPanel(
    private val filters: TransactionFilters,
) : () -> Unit {
    override fun invoke() {
        filters.searchOpen = true
    }
}
