/*
 * No-argument callback that selects one given child category through pickCategory. It binds the
 * same states as PickActiveTop.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction

private class PickChild(
    private val child: Category,
    private val categoryIdState: MutableState<String?>,
    private val editing: Transaction?,
    private val dismissedAutoTagIdsState: MutableState<Set<String>>,
    private val tagIdsState: MutableState<List<String>>,
    private val autoTagIdsState: MutableState<Set<String>>,
) : () -> Unit {

    /**
     * The child is fixed when this object is built, so each child row needs its own instance.
     */
    override fun invoke() = pickCategory(
        categoryIdState,
        editing,
        dismissedAutoTagIdsState,
        tagIdsState,
        autoTagIdsState,
        child.id,
    )
}
