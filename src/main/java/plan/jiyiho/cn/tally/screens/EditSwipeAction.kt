package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Transaction

/** Closes the open swipe, then opens the editor for this transaction. */
internal class EditSwipeAction(
  private val actions: TransactionActions,
  private val txn: Transaction,
  private val openSwipeId: MutableState<String?>,
) : Function0<Unit> {
  // Event handler, not composition side effect.
  override fun invoke() {
    // Cleared before editing so no row is left swiped open.
    openSwipeId.value = null
    actions.edit(txn)
  }
}
