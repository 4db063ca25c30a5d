package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store

private val settingsColorChoices = listOf(
    "#C66E61", "#D08A7C", "#C49A52", "#347B63", "#3E8A72",
    "#7567C9", "#8B7FD4", "#8565B8", "#5A72C4", "#85867F",
)

private fun MutableState<CategoryDraft?>.draft(): CategoryDraft? = value
private fun MutableState<Map<String, String>>.errors(): Map<String, String> = value
private fun MutableState<String>.draftName(): String = value
private fun MutableState<Boolean>.sheetVisible(): Boolean = value
private fun MutableState<Boolean>.setSheetVisible(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.dialogOpen(): Boolean = value
private fun MutableState<Boolean>.setDialogOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.tagDialogOpen(): Boolean = value
private fun MutableState<Boolean>.setTagDialogOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.deleteOpen(): Boolean = value
private fun MutableState<Boolean>.setDeleteOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.parentMenuOpen(): Boolean = value
private fun MutableState<Boolean>.setParentMenuOpen(value: Boolean) { this.value = value }
private fun MutableState<String>.childDraft(): String = value
private fun MutableState<String?>.childNotice(): String? = value
private fun MutableState<String?>.childError(): String? = value
private fun MutableState<Boolean>.childBusy(): Boolean = value
private fun MutableState<Boolean>.setChildBusy(value: Boolean) { this.value = value }
private fun MutableState<String>.newTagName(): String = value
private fun MutableState<String?>.newTagError(): String? = value
private fun MutableState<Boolean>.newTagBusy(): Boolean = value
private fun MutableState<Boolean>.setNewTagBusy(value: Boolean) { this.value = value }
private fun MutableState<Int>.openToken(): Int = value
private fun MutableState<Int>.setOpenToken(value: Int) { this.value = value }

/**
 * Adds a child category under [parent], taking over its type, icon and colour
 * (with fallbacks when those are empty). The typed name is cleared only after
 * a successful save.
 */
private fun addChild(
    parent: Category?,
    scope: CoroutineScope,
    childBusy: MutableState<Boolean>,
    childDraft: MutableState<String>,
    childError: MutableState<String?>,
    childNotice: MutableState<String?>,
) {
    // A null parent or a save already running ignores the request without feedback.
    if (parent == null || childBusy.childBusy()) return
    val name = childDraft.childDraft().trim()
    val icon = parent.icon.ifEmpty { "tag" }
    // With no parent colour, the sixth palette entry is used.
    val color = parent.color.ifEmpty { settingsColorChoices[5] }
    val candidate = CategoryDraft(id = null, kind = parent.type, name = name, icon = icon, color = color, parentId = parent.id)
    val invalid = validateCategory(candidate, Store.categories, null)
    if (invalid.isNotEmpty()) {
        // A name error is shown first; otherwise the first error in the map.
        setChildError(childError, invalid["name"] ?: invalid.values.first())
        setChildNotice(childNotice, null)
        return
    }
    childBusy.setChildBusy(true)
    setChildError(childError, null)
    setChildNotice(childNotice, null)
    scope.launch {
        val category = Category(
            id = Store.newId(), name = name, type = parent.type, parent_id = parent.id,
            icon = icon, color = color,
            sort_order = nextSortOrder(Store.categories, parent.type, parent.id),
            is_deleted = false, updated_at_ts = null,
        )
        val result = Store.upsertCategory(category)
        // Busy is cleared before the result is handled, for both outcomes.
        childBusy.setChildBusy(false)
        when (result) {
            is Mutation.Ok -> {
                // The draft is cleared only on success, so a failed name stays for retry.
                setChildDraft(childDraft, "")
                setChildNotice(childNotice, "已添加")
            }
            is Mutation.Failed ->
                setChildError(childError, result.message.ifEmpty { "保存失败，数据未改动" })
        }
    }
}

/**
 * Creates a new tag through Store and, if the sheet was not reopened in the
 * meantime, selects it in the current draft.
 */
private fun createDefaultTag(
    scope: CoroutineScope,
    newTagBusy: MutableState<Boolean>,
    newTagName: MutableState<String>,
    newTagError: MutableState<String?>,
    openToken: MutableState<Int>,
    draft: MutableState<CategoryDraft?>,
) {
    if (newTagBusy.newTagBusy()) return
    val name = newTagName.newTagName().trim()
    // A blank name returns quietly, setting no error and leaving busy untouched.
    if (name.isEmpty()) return
    validateTagName(name, Store.tags)?.let {
        setNewTagError(newTagError, it)
        return
    }
    newTagBusy.setNewTagBusy(true)
    setNewTagError(newTagError, null)
    val token = openToken.openToken()
    scope.launch {
        val tag = Tag(id = Store.newId(), name = name, color = nextTagColor(Store.tags))
        when (val result = Store.upsertTag(tag)) {
            is Mutation.Ok -> {
                // The token is read before launching, so a tag saved after the sheet was reopened
                // is not pushed into a draft from a different opening; the typed name is still
                // cleared.
                if (openToken.openToken() == token) {
                    // distinct() keeps the id from appearing twice if it is already selected. A
                    // null draft stays null.
                    setDraft(draft, draft.draft()?.copy(tagIds = (draft.draft()?.tagIds.orEmpty() + tag.id).distinct()))
                }
                setNewTagName(newTagName, "")
            }
            is Mutation.Failed ->
                setNewTagError(newTagError, result.message.ifEmpty { "保存失败，数据未改动" })
        }
        // Busy is cleared after both outcomes, so the guard above drops repeat taps only while a
        // save is in flight.
        newTagBusy.setNewTagBusy(false)
    }
}

/** Validates [form] and saves it either as a new category or as an update of the existing one. */
private suspend fun commitCategory(form: CategoryDraft): CategorySave {
    val categories = Store.categories
    val original = form.id?.let { id -> categories.find { it.id == id } }
    // An id that no longer exists yields an "id" error and nothing is written.
    if (form.id != null && original == null) {
        return CategorySave.Invalid(mapOf("id" to "分类不存在"))
    }
    // For an existing category its stored type wins over form.kind, so editing never changes type.
    val type = original?.type ?: form.kind
    val draft = form.copy(kind = type)
    // Passing form.id lets validation skip the category being edited.
    val invalid = validateCategory(draft, categories, form.id)
    if (invalid.isNotEmpty()) return CategorySave.Invalid(invalid)
    val cleanName = form.name.trim()
    // Ids missing from Store.tags are dropped and duplicates removed before saving.
    val targetTags = form.tagIds
        .filter { id -> Store.tags.any { it.id == id } }
        .distinct()
    return if (original == null) {
        val category = Category(
            id = Store.newId(), name = cleanName, type = type, parent_id = form.parentId,
            icon = form.icon, color = form.color,
            sort_order = nextSortOrder(categories, type, form.parentId),
            is_deleted = false, updated_at_ts = null, tagIds = targetTags,
        )
        when (val result = Store.upsertCategory(category)) {
            is Mutation.Ok -> CategorySave.Added(category.name)
            is Mutation.Failed ->
                CategorySave.Broken(result.message.ifEmpty { "保存失败，数据未改动" })
        }
    } else {
        // Only a parent change takes a fresh order from nextSortOrder under the new parent;
        // otherwise the saved sort_order is kept as is.
        val parentChanged = form.parentId != original.parent_id
        val category = original.copy(
            name = cleanName,
            parent_id = if (parentChanged) form.parentId else original.parent_id,
            icon = form.icon, color = form.color,
            sort_order = if (parentChanged) {
                nextSortOrder(categories, original.type, form.parentId)
            } else original.sort_order,
            tagIds = targetTags,
        )
        when (val result = Store.upsertCategory(category)) {
            is Mutation.Ok -> CategorySave.Updated(category.name)
            is Mutation.Failed ->
                CategorySave.Broken(result.message.ifEmpty { "保存失败，数据未改动" })
        }
    }
}
