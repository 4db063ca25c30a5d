/*
 * Ignores one pending draft: removes it through AutoEntry, drops its id from the selection, and
 * shows a neutral toast whose undo action restores that same draft.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.ToastTone

internal class AutoDraftIgnoreAction(
    private val context: Context,
    private val draft: AutoDraft,
    private val nav: Nav,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        AutoEntry.remove(context, draft)
        // Dropping the id keeps the selection from pointing at a removed draft; the undo only
        // restores the draft and does not re-select it.
        selectedIds.value = selectedIds.value - draft.id
        nav.say(
            "已忽略这笔待确认记录",
            ToastTone.NEUTRAL,
            { AutoEntry.restore(context, draft) },
            "撤销",
            5000,
        )
    }
}
