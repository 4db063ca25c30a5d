package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Tag

/**
 * Flips tag.id in tagIds. After either branch the id is never in both autoTagIds and
 * dismissedAutoTagIds.
 */
internal fun toggleTag(
    tag: Tag,
    tagIds: MutableState<List<String>>,
    autoTagIds: MutableState<Set<String>>,
    dismissedAutoTagIds: MutableState<Set<String>>,
) {
    if (tagIds.value.contains(tag.id)) {
        // Deselect: drop it from the auto-suggested set and record it as
        // dismissed for this entry.
        tagIds.value = tagIds.value.filter { it != tag.id }
        if (autoTagIds.value.contains(tag.id)) {
            autoTagIds.value = autoTagIds.value - tag.id
        }
        dismissedAutoTagIds.value = dismissedAutoTagIds.value + tag.id
    } else {
        // Appended only when absent, so this path never creates a duplicate id.
        tagIds.value = tagIds.value + tag.id
        // Picked by hand: no longer auto-suggested, and any earlier
        // dismissal is cleared.
        autoTagIds.value = autoTagIds.value - tag.id
        dismissedAutoTagIds.value = dismissedAutoTagIds.value - tag.id
    }
}
