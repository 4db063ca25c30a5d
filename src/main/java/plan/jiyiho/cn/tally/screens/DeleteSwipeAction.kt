/*
 * Closes whichever swipe is open, then hands this transaction to confirmDelete.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Transaction

internal class DeleteSwipeAction(
  private val actions: TransactionActions,
  private val txn: Transaction,
  private val openSwipeId: MutableState<String?>,
) : Function0<Unit> {
  // Event handler, not composition side effect.
  override fun invoke() {
    // Cleared unconditionally, whichever row's swipe was open.
    openSwipeId.value = null
    actions.confirmDelete(txn)
  }
}
