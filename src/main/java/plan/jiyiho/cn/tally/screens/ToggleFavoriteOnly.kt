package plan.jiyiho.cn.tally.screens

/**
 * Flips favoriteOnly on each call; two calls restore the original setting.
 */
private class ToggleFavoriteOnly(
    private val filters: TransactionFilters,
) : () -> Unit {
    override fun invoke() {
        filters.favoriteOnly = !filters.favoriteOnly
    }
}
