/*
 * Wraps a call to addChildInline as a no-argument function object, so it can be passed wherever a
 * () -> Unit callback is expected. It captures the active top-level category, a coroutine scope,
 * the navigation handle, the child-category form states and the category and tag states.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction

private class AddChild(
    private val activeTop: Category,
    private val scope: CoroutineScope,
    private val childBusyState: MutableState<Boolean>,
    private val childDraftState: MutableState<String>,
    private val childErrorState: MutableState<String?>,
    private val nav: Nav,
    private val categoryIdState: MutableState<String?>,
    private val editing: Transaction?,
    private val dismissedAutoTagIdsState: MutableState<Set<String>>,
    private val tagIdsState: MutableState<List<String>>,
    private val autoTagIdsState: MutableState<Set<String>>,
    private val childAddingState: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Every argument is passed on unchanged and in the same order. The states are passed as
     * MutableState objects, so addChildInline sees their values at call time, not their values
     * when this object was built.
     */
    override fun invoke() = addChildInline(
        activeTop,
        scope,
        childBusyState,
        childDraftState,
        childErrorState,
        nav,
        categoryIdState,
        editing,
        dismissedAutoTagIdsState,
        tagIdsState,
        autoTagIdsState,
        childAddingState,
    )
}
