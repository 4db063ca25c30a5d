/*
 * Binds a pick callback to the active top category, passing its id when invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Category

private class ActiveTopCategoryPick(
    private val onPick: (String) -> Unit,
    private val activeTop: Category,
) : () -> Unit {
    override fun invoke() {
        onPick(activeTop.id)
    }
}
