package plan.jiyiho.cn.tally.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.SavingsGoal
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

/// A goal is not deleted while any money is still marked against it; the
/// toast says why, so the user is not left wondering. When nothing is marked,
/// the confirmation makes sure the user knows deleting the goal does not touch
/// account balances or create any records, and cannot be undone in the app.
internal class DeleteGoalAction(
    private val editing: SavingsGoal,
    private val nav: Nav,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        editing.let { goal ->
            val progress = Store.savingsProgress(goal.id)
            // A goal with no progress record counts as zero marked and can be deleted.
            val marked = progress?.saved_minor ?: 0L
            // Any nonzero amount blocks deletion, negative as well as positive.
            if (marked != 0L) {
                nav.say(
                    "这个目标已经标记了 ${Money.format(marked, goal.currency)}，先把它们撤回再删除",
                    ToastTone.DANGER,
                )
            } else {
                nav.ask(
                    Modal(
                        "删除「${goal.name}」",
                        "这个目标还没有标记任何金额，删除不会动账户余额，也不会产生收支记录。删除后应用内无法撤销。",
                        "确认删除",
                        danger = true,
                        onConfirm = {
                            nav.modal = null
                            scope.launch {
                                // The modal is cleared before the delete runs, so it closes
                                // whether or not the delete succeeds.
                                when (val result = Store.deleteSavingsGoal(goal.id)) {
                                    is Mutation.Failed -> nav.say(result.message, ToastTone.DANGER)
                                    // onClose runs only on success. A failed delete keeps the
                                    // editor open with the error toast.
                                    Mutation.Ok -> {
                                        onClose()
                                        nav.say("已删除「${goal.name}」", ToastTone.WARNING)
                                    }
                                }
                            }
                        },
                        onCancel = { nav.modal = null },
                    )
                )
            }
        }
    }
}
