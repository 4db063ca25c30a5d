package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.SavingsGoalDraft

/**
 * Wraps the form state as a plain () -> Unit so it can be passed as a submit handler. Invoking it
 * hands the same arguments to commitGoalForm.
 */
internal class CommitGoalForm(
    private val parsed: Money.Parsed,
    private val errors: Map<String, String>,
    private val form: GoalForm,
    private val scope: CoroutineScope,
    private val attempted: MutableState<Boolean>,
    private val draft: SavingsGoalDraft,
    private val onClose: () -> Unit,
    private val nav: Nav,
    private val busy: MutableState<Boolean>,
    private val serverError: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        commitGoalForm(parsed, errors, form, scope, attempted, draft, onClose, nav, busy, serverError)
    }
}
