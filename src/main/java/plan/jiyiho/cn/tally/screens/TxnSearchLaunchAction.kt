/*
 * When invoked, it launches a coroutine in scope that toggles the favorite state of the bill's
 * transaction, passing nav.
 */
package plan.jiyiho.cn.tally.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Nav

internal class TxnSearchLaunchAction(
    private val scope: CoroutineScope,
    private val bill: BillRow,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        scope.launch { toggleTxnFavorite(bill.txn, nav) }
    }
}
