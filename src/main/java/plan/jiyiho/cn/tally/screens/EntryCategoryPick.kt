/*
 * Handles category selection in the entry sheet. pickCategory sets the category and then swaps the
 * auto-applied default tags. addChildInline validates and saves a new child under a parent, then
 * selects it through the same pickCategory path so that its defaults apply too. All state lives in
 * the caller's MutableStates. autoTagIds must record exactly what was last auto-applied, so the
 * next swap removes those tags and leaves the user's own picks.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.categoryDefaultTagIds
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

// Per-category "auto-apply default tags": selecting a category that carries default tags
// auto-checks those (existing, not dismissed) tags; switching category later swaps the whole
// auto set (drops the previous category's auto tags, adds the new ones).

/**
 * Apply the right default tags onto [tagIds] for the given category, preserving manual checks.
 * Only in add mode (no [editing]): drop the *previous* category's auto tags, add the new
 * category's defaults that still exist and were not dismissed.
 * [autoTagIds] always becomes exactly the applied defaults (not unioned across switches).
 */
private fun applyCategoryDefaults(
    editing: Transaction?,
    dismissedAutoTagIds: MutableState<Set<String>>,
    tagIds: MutableState<List<String>>,
    autoTagIds: MutableState<Set<String>>,
    categoryId: String?,
) {
    // In edit mode the saved tags are left as they are.
    if (editing != null) return
    // A null category gives no defaults, so clearing the category removes the previous auto tags.
    // Defaults whose tag no longer exists, or that the user dismissed, are skipped.
    val defaults = categoryId?.let { categoryDefaultTagIds(it, Store.categories) }.orEmpty()
        .filter { id -> Store.tags.any { it.id == id } }
        .filterNot { it in dismissedAutoTagIds.value }
    val prevAuto = autoTagIds.value
    // Manual checks are the tags not applied by the previous category. For example, tags [a, b]
    // with previous auto {b} and new defaults [c] become [a, c].
    val preserved = tagIds.value.filterNot { it in prevAuto }
    // Defaults the user already checked are not added twice, so they keep their place in the list.
    val effective = defaults.filterNot { it in preserved }
    // distinct also removes duplicates that were already in the manual list.
    tagIds.value = (preserved + effective).distinct()
    // The auto set is replaced, not merged, so the next switch drops only this category's
    // defaults.
    autoTagIds.value = defaults.toSet()
}

/** Sync helper — selects the category and applies its default tags. */
internal fun pickCategory(
    categoryId: MutableState<String?>,
    editing: Transaction?,
    dismissedAutoTagIds: MutableState<Set<String>>,
    tagIds: MutableState<List<String>>,
    autoTagIds: MutableState<Set<String>>,
    id: String?,
) {
    // The category is set even in edit mode; only the tag step is skipped there.
    categoryId.value = id
    applyCategoryDefaults(editing, dismissedAutoTagIds, tagIds, autoTagIds, id)
}

/**
 * Validates the child name draft, then launches the write of the new child category in [scope]
 * and selects it once saved.
 */
internal fun addChildInline(
    parent: Category?,
    scope: CoroutineScope,
    childBusy: MutableState<Boolean>,
    childDraft: MutableState<String>,
    childError: MutableState<String?>,
    nav: Nav,
    categoryId: MutableState<String?>,
    editing: Transaction?,
    dismissedAutoTagIds: MutableState<Set<String>>,
    tagIds: MutableState<List<String>>,
    autoTagIds: MutableState<Set<String>>,
    childAdding: MutableState<Boolean>,
) {
    // Without a parent there is nothing to attach the child to, so the call does nothing.
    val p = parent ?: return
    // A save is already in flight; this stops a second tap from creating a duplicate child.
    if (childBusy.value) return
    val name = childDraft.value.trim()
    // The child inherits the parent's icon and color, falling back when the parent's value is
    // empty.
    val icon = p.icon.ifEmpty { "tag" }
    val col = p.color.ifEmpty { settingsColorChoices[5] }
    // With a null id and null selfId the draft is checked as new, so parent rules apply: the
    // parent must be top-level, active and of the same type.
    val err = validateCategory(
        CategoryDraft(null, p.type, name, icon, col, p.id),
        Store.categories, null,
    )
    if (err.isNotEmpty()) {
        // The name error is shown first because the name is the only field typed here.
        childError.value = err["name"] ?: err.values.first()
        return
    }
    childBusy.value = true
    childError.value = null
    scope.launch {
        // The sort order is computed at write time from the current list, so the child lands after
        // its existing siblings.
        val created = Category(
            Store.newId(), name, p.type, p.id, icon, col,
            nextSortOrder(Store.categories, p.type, p.id), false, null,
        )
        val result = Store.upsertCategory(created)
        // Busy is cleared on both success and failure so the user can retry.
        childBusy.value = false
        if (result is Mutation.Failed) {
            childError.value = result.message.ifEmpty { "保存失败，数据未改动" }
            return@launch
        }
        // DB confirmed.
        pickCategory(categoryId, editing, dismissedAutoTagIds, tagIds, autoTagIds, created.id)
        // The draft is cleared only after a successful save, so a failed name stays for editing.
        childDraft.value = ""
        childAdding.value = false
        nav.say("已新建子分类并选中", ToastTone.SUCCESS)
    }
}
