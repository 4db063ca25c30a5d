package plan.jiyiho.cn.tally.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

/** Toggles the transaction's favourite flag; a failed store write is shown as a danger toast. */
internal class FavoriteToggleAction(
  private val scope: CoroutineScope,
  private val txn: Transaction,
  private val nav: Nav,
) : Function0<Unit> {
  override fun invoke() {
    scope.launch { toggleTxnFavorite(txn, nav) }
  }
}

/** The coroutine body shared with the search rows' TxnSearchLaunchAction. */
internal suspend fun toggleTxnFavorite(txn: Transaction, nav: Nav) {
  // Writes the opposite of the flag held in txn when this action was built.
  val failure = Store.setTxnFavorite(txn.id, !txn.favorite)
  // Only a failure is reported. Success shows no toast.
  if (failure is Mutation.Failed) {
    nav.say(failure.message, ToastTone.DANGER)
  }
}
