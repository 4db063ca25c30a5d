/*
 * Asks for confirmation through a modal before a transaction is deleted: cancel goes to
 * DismissDeleteModal, and confirm passes the transaction and pending-delete state to
 * ConfirmDeleteTransaction.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Transaction

internal class DeleteTransactionAction(
  private val nav: Nav,
  private val current: Transaction,
  private val pendingDelete: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Only the modal is shown here; any deletion is left to the confirm handler.
    nav.ask(
      Modal(
        "删除这笔交易？",
        "确定删除这笔交易？删除后可立即撤销。",
        "删除",
        true,
        onCancel = DismissDeleteModal(nav),
        onConfirm = ConfirmDeleteTransaction(nav, current, pendingDelete),
      )
    )
  }
}
