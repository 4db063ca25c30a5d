/*
 * Connects a category-editing sheet's Compose state to Store. addChild and createDefaultTag check
 * their input at once, raise a busy flag, then launch a coroutine that calls a Store upsert and
 * reports the outcome through the MutableState objects passed in. commitCategory instead suspends
 * and returns a CategorySave for the caller to handle. In every path, an empty store failure
 * message is replaced with a fixed fallback text.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

/**
 * Adds a child category under [parent], taking over its type, icon and colour
 * (with fallbacks when those are empty). The typed name is cleared only after
 * a successful save.
 */
internal fun addChild(
    parent: Category?,
    scope: CoroutineScope,
    childBusy: MutableState<Boolean>,
    childDraft: MutableState<String>,
    childError: MutableState<String?>,
    childNotice: MutableState<String?>,
) {
    // Returns without feedback when there is no parent or a save is already running, so a second
    // tap cannot launch a duplicate insert.
    if (parent == null || childBusy.value) return
    val name = childDraft.value.trim()
    val icon = parent.icon.ifEmpty { "tag" }
    val color = parent.color.ifEmpty { settingsColorChoices[5] }
    val candidate = CategoryDraft(id = null, kind = parent.type, name = name, icon = icon, color = color, parentId = parent.id)
    // A null excluded id checks the candidate against every stored category, as for a brand-new
    // one.
    val invalid = validateCategory(candidate, Store.categories, null)
    if (invalid.isNotEmpty()) {
        // The name error is shown first because the name is the only field typed here; otherwise
        // the first error in the map is shown.
        childError.value = invalid["name"] ?: invalid.values.first()
        childNotice.value = null
        return
    }
    // The busy flag is raised before launching, so the early-return guard sees it while the
    // coroutine runs.
    childBusy.value = true
    childError.value = null
    childNotice.value = null
    scope.launch {
        // The sort order is read from Store.categories when the coroutine runs, not when the tap
        // happened.
        val category = Category(
            id = Store.newId(), name = name, type = parent.type, parent_id = parent.id,
            icon = icon, color = color,
            sort_order = nextSortOrder(Store.categories, parent.type, parent.id),
            is_system = false, archived_at = null,
        )
        val result = Store.upsertCategory(category)
        // The flag is cleared before branching, so the control is enabled again after either
        // outcome.
        childBusy.value = false
        when (result) {
            is Mutation.Ok -> {
                // The draft is cleared only on success, so a failed save leaves the typed name for
                // a retry.
                childDraft.value = ""
                childNotice.value = "已添加"
            }
            is Mutation.Failed ->
                childError.value = result.message.ifEmpty { "保存失败，数据未改动" }
        }
    }
}

/**
 * Creates a new tag through Store and, if the sheet was not reopened in the
 * meantime, selects it in the current draft.
 */
internal fun createDefaultTag(
    scope: CoroutineScope,
    newTagBusy: MutableState<Boolean>,
    newTagName: MutableState<String>,
    newTagError: MutableState<String?>,
    openToken: MutableState<Int>,
    draft: MutableState<CategoryDraft>,
) {
    if (newTagBusy.value) return
    val name = newTagName.value.trim()
    // A blank name is ignored without setting an error.
    if (name.isEmpty()) return
    validateTagName(name, Store.tags, null)?.let {
        newTagError.value = it
        return
    }
    newTagBusy.value = true
    newTagError.value = null
    // The token is captured before launching. If the sheet is reopened during the save, openToken
    // changes and the new draft is not touched, but the tag is still stored and the name is
    // cleared.
    val token = openToken.value
    scope.launch {
        val tag = Tag(id = Store.newId(), name = name, color = nextTagColor(Store.tags))
        when (val result = Store.upsertTag(tag)) {
            is Mutation.Ok -> {
                if (openToken.value == token) {
                    // distinct() keeps the id from appearing twice if it is already selected.
                    draft.value = draft.value.copy(tagIds = (draft.value.tagIds + tag.id).distinct())
                }
                newTagName.value = ""
            }
            is Mutation.Failed ->
                newTagError.value = result.message.ifEmpty { "保存失败，数据未改动" }
        }
        // The flag is cleared after both outcomes.
        newTagBusy.value = false
    }
}

/** Validates [form] and saves it either as a new category or as an update of the existing one. */
internal suspend fun commitCategory(form: CategoryDraft): CategorySave {
    val categories = Store.categories
    val original = form.id?.let { id -> categories.find { it.id == id } }
    if (form.id != null && original == null) {
        return CategorySave.Invalid(mapOf("id" to "分类不存在"))
    }
    // When editing, the stored type overrides form.kind, so an edit never changes a category's
    // type.
    val type = original?.type ?: form.kind
    val draft = form.copy(kind = type)
    // Passing form.id lets the edited category skip a clash with its own stored entry.
    val invalid = validateCategory(draft, categories, form.id)
    if (invalid.isNotEmpty()) return CategorySave.Invalid(invalid)
    val cleanName = form.name.trim()
    // Ids missing from Store.tags are dropped and repeats are removed, e.g. [a, b, a, gone]
    // becomes [a, b].
    val targetTags = form.tagIds
        .filter { id -> Store.tags.any { it.id == id } }
        .distinct()
    return if (original == null) {
        val category = Category(
            id = Store.newId(), name = cleanName, type = type, parent_id = form.parentId,
            icon = form.icon, color = form.color,
            sort_order = nextSortOrder(categories, type, form.parentId),
            is_system = false, archived_at = null, tag_ids = targetTags,
        )
        when (val result = Store.upsertCategory(category)) {
            is Mutation.Ok -> CategorySave.Added(category.name)
            is Mutation.Failed ->
                CategorySave.Broken(result.message.ifEmpty { "保存失败，数据未改动" })
        }
    } else {
        val parentChanged = form.parentId != original.parent_id
        // copy keeps the original id, type, is_system and archived_at. The sort order is
        // recomputed only when the parent changes.
        val category = original.copy(
            name = cleanName,
            parent_id = if (parentChanged) form.parentId else original.parent_id,
            icon = form.icon, color = form.color,
            sort_order = if (parentChanged) {
                nextSortOrder(categories, original.type, form.parentId)
            } else original.sort_order,
            tag_ids = targetTags,
        )
        when (val result = Store.upsertCategory(category)) {
            is Mutation.Ok -> CategorySave.Updated(category.name)
            is Mutation.Failed ->
                CategorySave.Broken(result.message.ifEmpty { "保存失败，数据未改动" })
        }
    }
}

/** 分类保存的结果。 */
sealed class CategorySave {
    /**
     * Added and Updated carry the trimmed saved name. Invalid maps field keys such as "name" or
     * "id" to messages. Broken carries the store's failure text.
     */
    data class Added(val name: String) : CategorySave()
    data class Updated(val name: String) : CategorySave()
    data class Invalid(val errors: Map<String, String>) : CategorySave()
    data class Broken(val message: String) : CategorySave()
}
