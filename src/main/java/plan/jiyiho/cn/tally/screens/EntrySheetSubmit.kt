/*
 * Submits a deposit to or a withdrawal from a savings goal. The callable object forwards its fixed
 * arguments to savingsEntrySubmit, which blocks repeated or invalid submits and runs the store
 * call in a coroutine. On success it closes the sheet and shows a toast; on failure it stores the
 * message in serverError.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

/** 提交按钮回调，交给 savingsEntrySubmit 处理。 */
internal class EntrySheetSubmit(
    private val goal: SavingsGoal,
    private val amount: Long,
    private val error: String?,
    private val scope: CoroutineScope,
    private val deposit: Boolean,
    private val requestId: String,
    private val onClose: () -> Unit,
    private val nav: Nav,
    private val busy: MutableState<Boolean>,
    private val serverError: MutableState<String?>,
) : () -> Unit {
    /**
     * All arguments were fixed when this object was built, so amount and error reflect that
     * moment; savingsEntrySubmit does the actual work.
     */
    override fun invoke() {
        savingsEntrySubmit(goal, amount, error, scope, deposit, requestId, onClose, nav, busy, serverError)
    }
}

/** 存入/撤回一笔攒钱标记;校验未过或正在提交时不动。 */
internal fun savingsEntrySubmit(
    goal: SavingsGoal,
    amount: Long,
    error: String?,
    scope: CoroutineScope,
    deposit: Boolean,
    requestId: String,
    onClose: () -> Unit,
    nav: Nav,
    busy: MutableState<Boolean>,
    serverError: MutableState<String?>,
) {
    // A true busy flag blocks double taps while a request is in flight, and any validation error
    // blocks submission entirely.
    if (busy.value || error != null) return
    busy.value = true
    // Clears the previous failure so a stale message is not shown during the new attempt.
    serverError.value = null
    scope.launch {
        val result = if (deposit) Store.depositToSavings(goal.id, amount, requestId)
        else Store.withdrawFromSavings(goal.id, amount, requestId)
        // busy is cleared before branching, so it resets on both Ok and Failed results.
        busy.value = false
        when (result) {
            is Mutation.Ok -> {
                onClose()
                nav.say(if (deposit) "已存入「${goal.name}」" else "已从「${goal.name}」撤回", ToastTone.SUCCESS)
            }
            is Mutation.Failed -> serverError.value = result.message
        }
    }
}
