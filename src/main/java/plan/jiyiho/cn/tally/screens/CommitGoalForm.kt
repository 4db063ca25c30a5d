/*
 * Saves the goal form from a no-argument callback: CommitGoalForm captures every input and
 * forwards it to commitGoalForm when invoked. The save is refused unless the amount parsed, the
 * error map is empty and no save is running. Otherwise the store call runs in the caller's scope,
 * adding the draft when editing is null and updating the goal with editing's id when it is not.
 * Failure keeps the form open and shows the message, while success closes the form and shows a
 * toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.core.SavingsGoalDraft
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

/** 目标表单:editing 为 null 时是新建。 */
internal data class GoalForm(val editing: SavingsGoal?)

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

/** 保存目标表单:先记下已尝试(显示校验文案);金额解析不了、校验未过或正在提交时不动。 */
internal fun commitGoalForm(
    parsed: Money.Parsed,
    errors: Map<String, String>,
    form: GoalForm,
    scope: CoroutineScope,
    attempted: MutableState<Boolean>,
    draft: SavingsGoalDraft,
    onClose: () -> Unit,
    nav: Nav,
    busy: MutableState<Boolean>,
    serverError: MutableState<String>,
) {
    attempted.value = true
    if (parsed !is Money.Parsed.Ok || errors.isNotEmpty() || busy.value) return
    // Set synchronously before launching, so a repeat tap hits the busy guard instead of
    // submitting twice.
    busy.value = true
    serverError.value = ""
    scope.launch {
        val editing = form.editing
        val result = if (editing == null) Store.addSavingsGoal(draft) else Store.updateSavingsGoal(editing.id, draft)
        // Cleared on both outcomes, so the form can be submitted again after a failure.
        busy.value = false
        if (result is Mutation.Failed) serverError.value = result.message
        else { onClose(); nav.say(if (editing == null) "已新建目标" else "已保存目标", ToastTone.SUCCESS) }
    }
}
