/*
 * Adapts pickCategory to a (String) -> Unit callback. It binds the category and tag states and the
 * transaction being edited, which may be null.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Transaction

private class CategoryPicked(
    private val categoryIdState: MutableState<String?>,
    private val editing: Transaction?,
    private val dismissedAutoTagIdsState: MutableState<Set<String>>,
    private val tagIdsState: MutableState<List<String>>,
    private val autoTagIdsState: MutableState<Set<String>>,
) : (String) -> Unit {
    /**
     * The picked id goes last, after the bound states.
     */
    override fun invoke(it: String) = pickCategory(
        categoryIdState,
        editing,
        dismissedAutoTagIdsState,
        tagIdsState,
        autoTagIdsState,
        it,
    )
}
