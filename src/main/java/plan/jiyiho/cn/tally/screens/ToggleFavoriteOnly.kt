/*
 * Flips favoriteOnly on the shared filters on each call.
 */
package plan.jiyiho.cn.tally.screens

internal class ToggleFavoriteOnly(
    private val filters: TransactionFilters,
) : () -> Unit {
    override fun invoke() {
        filters.favoriteOnly = !filters.favoriteOnly
    }
}
