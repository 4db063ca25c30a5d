package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.SavingsGoal

/** 提交按钮回调，交给 entrySheetSubmit 处理。 */
private class EntrySheetSubmit(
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
     * moment; entrySheetSubmit does the actual work.
     */
    override fun invoke() {
        entrySheetSubmit(goal, amount, error, scope, deposit, requestId, onClose, nav, busy, serverError)
    }
}
