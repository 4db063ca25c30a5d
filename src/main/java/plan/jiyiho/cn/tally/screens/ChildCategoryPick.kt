/*
 * Binds a pick callback to one child category, passing its id when invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Category

private class ChildCategoryPick(
    private val onPick: (String) -> Unit,
    private val child: Category,
) : () -> Unit {
    override fun invoke() {
        onPick(child.id)
    }
}
