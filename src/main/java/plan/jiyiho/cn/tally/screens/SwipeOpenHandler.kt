package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.Transaction

/** Opens this transaction's swipe, or clears it if this was the open one. */
internal class SwipeOpenHandler(
    private val onOpenSwipe: (String?) -> Unit,
    private val txn: Transaction,
    private val openSwipeId: String?,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = if (selected) onOpenSwipe(txn.id) else {
        // Deselecting clears the open swipe only if this row holds it, so another row's open swipe
        // stays open.
        if (openSwipeId == txn.id) onOpenSwipe(null)
        Unit
    }
}
