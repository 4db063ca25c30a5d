/*
 * Toggles select-all: when allSelected is true it clears the selection, otherwise it selects every
 * draft id.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.notify.AutoDraft

/**
 * allSelected is captured at construction, so this object must be rebuilt whenever the selection
 * changes.
 */
internal class AutoDraftSelectAll(
    private val allSelected: Boolean,
    private val drafts: List<AutoDraft>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = if (allSelected) emptySet() else drafts.mapTo(HashSet()) { it.id }
    }
}
