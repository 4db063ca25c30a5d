/*
 * Adds or removes one tag's id in the selected list and drops any tag_ids error.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Tag

internal class AccountSheetTagToggle(
    private val tag: Tag,
    private val tagIds: MutableState<List<String>>,
    private val errors: MutableState<Map<String, String>>,
) : Function0<Unit> {
    override fun invoke() {
        // Assigns a new list rather than editing in place; removal filters out every copy of the
        // id.
        tagIds.value = if (tagIds.value.contains(tag.id)) {
            tagIds.value.filter { it != tag.id }
        } else {
            tagIds.value + tag.id
        }
        errors.value = errors.value - "tag_ids"
    }
}
