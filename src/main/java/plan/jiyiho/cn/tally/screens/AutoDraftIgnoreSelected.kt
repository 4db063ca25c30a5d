/*
 * Ignores every selected draft in one step and offers a single undo that restores all of them
 * together.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry
import plan.jiyiho.cn.tally.ui.ToastTone

internal class AutoDraftIgnoreSelected(
    private val drafts: List<AutoDraft>,
    private val context: Context,
    private val nav: Nav,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Filtering drafts instead of mapping selectedIds skips ids with no matching draft, so the
        // toast counts only drafts actually removed; three selected ids with one stale gives two.
        val selected = drafts.filter { it.id in selectedIds.value }
        AutoEntry.removeMany(context, selected)
        // The undo lambda captures the selected list, so it restores those drafts even though the
        // selection state is already empty.
        selectedIds.value = emptySet()
        nav.say(
            "已忽略 ${selected.size} 笔待确认记录",
            ToastTone.NEUTRAL,
            { AutoEntry.restoreMany(context, selected) },
            "撤销",
            5000,
        )
    }
}
