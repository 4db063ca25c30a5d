/*
 * No-argument callback that selects the active top-level category itself through pickCategory. It
 * binds the same category and tag states as CategoryPicked.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction

private class PickActiveTop(
    private val activeTop: Category,
    private val categoryIdState: MutableState<String?>,
    private val editing: Transaction?,
    private val dismissedAutoTagIdsState: MutableState<Set<String>>,
    private val tagIdsState: MutableState<List<String>>,
    private val autoTagIdsState: MutableState<Set<String>>,
) : () -> Unit {

    /**
     * activeTop is fixed when this object is built, so selecting a different top-level category
     * needs a new instance.
     */
    override fun invoke() = pickCategory(
        categoryIdState,
        editing,
        dismissedAutoTagIdsState,
        tagIdsState,
        autoTagIdsState,
        activeTop.id,
    )
}
