/*
 * Opens the filter sheet by setting the shared sheetOpen flag.
 */
package plan.jiyiho.cn.tally.screens

internal class OpenFilterSheet(
    private val filters: TransactionFilters,
) : () -> Unit {
    override fun invoke() {
        filters.sheetOpen = true
    }
}
