package plan.jiyiho.cn.tally.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Transaction

/*
 * Launches the delete of the confirmed transaction in the given scope.
 */
internal class ConfirmLaunchAction(
    private val scope: CoroutineScope,
    private val tx: Transaction,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the delete runs later in scope, so callers get no result here.
        scope.launch { deleteTransactionAndNotify(tx, nav) }
    }
}
