/*
 * Opens the auto batch sheet with the selected drafts, kept in the order of drafts.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoDraft

internal class AutoDraftSetAutoBatch(
    private val nav: Nav,
    private val drafts: List<AutoDraft>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Selected ids with no matching draft are dropped, and an empty selection sets an empty
        // list rather than null.
        nav.autoBatch = drafts.filter { it.id in selectedIds.value }
    }
}
