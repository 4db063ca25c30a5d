/*
 * Binds a pick callback to a top-level category, passing its id when invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Category

private class TopCategoryPick(
    private val onPick: (String) -> Unit,
    private val top: Category,
) : () -> Unit {
    override fun invoke() {
        onPick(top.id)
    }
}
