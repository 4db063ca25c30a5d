/*
 * Returns a callback that sets the filters' searchOpen flag to false.
 */
package plan.jiyiho.cn.tally

import plan.jiyiho.cn.tally.screens.TransactionFilters

private fun closeSearch(filters: TransactionFilters): () -> Unit = { filters.searchOpen = false }
