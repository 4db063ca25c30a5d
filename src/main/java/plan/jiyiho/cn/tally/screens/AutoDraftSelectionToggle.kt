/*
 * Flips one draft's membership in the shared selection set.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlin.collections.minus
import kotlin.collections.plus
import plan.jiyiho.cn.tally.notify.AutoDraft

internal class AutoDraftSelectionToggle(
    private val draft: AutoDraft,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned instead of mutating the old one, because Compose state sees only
        // reassignment; with {a, b} and draft b the result is {a}.
        selectedIds.value =
            if (draft.id in selectedIds.value) {
                selectedIds.value - draft.id
            } else selectedIds.value + draft.id
    }
}
