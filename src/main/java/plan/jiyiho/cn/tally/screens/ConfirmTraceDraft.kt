/*
 * Confirms an auto-record entry by passing the given draft to the callback or, when the draft is
 * null, one built from the trace by toDraft.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoTrace

private class ConfirmTraceDraft(
    private val onConfirm: (AutoDraft) -> Unit,
    private val draft: AutoDraft?,
    private val trace: AutoTrace,
) : () -> Unit {
    override fun invoke() {
        onConfirm(draft ?: trace.toDraft())
    }
}
