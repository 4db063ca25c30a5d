/*
 * Flips whether one tag is in the category draft's tag list and publishes the changed copy to
 * shared state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Tag

private class ToggleTagAction(
    private val current: CategoryDraft,
    private val tag: Tag,
    private val draftDelegate: MutableState<CategoryDraft>,
) : () -> Unit {
    override fun invoke() {
        // Removing drops every copy of the id, while adding appends it at the end.
        val tagIds = if (current.tagIds.contains(tag.id)) {
            current.tagIds.filterNot { it == tag.id }
        } else {
            current.tagIds + tag.id
        }
        draftDelegate.value = current.copy(tagIds = tagIds)
    }
}
