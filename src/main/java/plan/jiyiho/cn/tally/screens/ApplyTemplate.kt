/*
 * Looks up a category template by id and plans it against the book's current categories. It then
 * builds Category rows only for the plan's new items. Each row is linked to an existing parent or
 * to one created earlier in the same run, and gets a sort order 10 past the last one in its
 * type-and-parent slot. All rows are written in one upsert, and the outcome is shown as a toast.
 * It returns true when categories were added or nothing was missing, and false for an unknown
 * template or a failed write.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

// Adds the template's missing categories to the book and reports the outcome to the user.
internal suspend fun applyTemplate(nav: Nav, templateId: String): Boolean {
    // An unknown id stops here with a danger toast and false, before any planning or writing
    // happens.
    val template = categoryTemplates.firstOrNull { it.id == templateId }
    if (template == null) {
        nav.say("模板不存在，数据未改动", ToastTone.DANGER)
        return false
    }
    val plan = planTemplate(template, Store.categories)
    val newItems = plan.items.filter { it.isNew }
    // Having nothing to add counts as success.
    if (newItems.isEmpty()) {
        nav.say("这个模板里的分类都已经有了，账本没有变化", ToastTone.SUCCESS, durationMs = 6000)
        return true
    }
    // This indexes every plan item, not just new ones, so a new child can find a parent that
    // already exists.
    val byKey = HashMap<String, PlanItem>()
    for (item in plan.items) {
        byKey[item.key] = item
    }
    val newIds = HashMap<String, String>()
    val categories = Store.categories
    // Last sort order handed out per "type|parent" slot.
    val nextSort = HashMap<String, Int>()
    val created = ArrayList<Category>(newItems.size)
    for (item in newItems) {
        val id = Store.newId()
        // The id is recorded before moving on, so a child that comes later in newItems resolves
        // this item as its parent.
        newIds[item.key] = id
        val parent = item.parentKey?.let { byKey[it] }
        // A parent created in this run gets its freshly issued id; an existing one keeps its own.
        val parentId = when {
            parent == null -> null
            // A new parent's id is present only if that parent came earlier in newItems.
            parent.isNew -> newIds[parent.key]
            else -> parent.existingId
        }
        // Top-level items share one slot per type, for example "expense|root". Children are
        // grouped under their parent's id, so sort orders are counted separately for each parent.
        val slot = "${item.type}|${parentId ?: "root"}"
        val base = nextSort[slot] ?: run {
            val siblings = categories.filter { it.type == item.type && it.parent_id == parentId }
            // Existing siblings are scanned only once per slot, and later items continue from the
            // cached value. If the siblings' highest sort is 30, two new items get 40 and 50. With
            // no siblings, the first item gets 10.
            if (siblings.isEmpty()) 0 else siblings.maxOf { it.sort_order }
        }
        val sort = base + 10
        nextSort[slot] = sort
        created.add(Category(id, item.name, item.type, parentId, item.icon, item.color, sort, false, null))
    }
    // Every created category goes through a single upsert call, so the success toast reports
    // created.size exactly once.
    return when (val result = Store.upsertCategories(created)) {
        is Mutation.Ok -> {
            // With skipCount 2, the toast gains "，2 个同名分类保持原样". With 0, nothing is added.
            val skipped = if (plan.skipCount > 0) "，${plan.skipCount} 个同名分类保持原样" else ""
            nav.say(
                "已新增 ${created.size} 个分类$skipped，历史交易不受影响",
                ToastTone.SUCCESS,
                durationMs = 6000
            )
            true
        }
        is Mutation.Failed -> {
            // An empty failure message falls back to a generic "nothing changed" text.
            nav.say(result.message.ifEmpty { "套用失败，数据未改动" }, ToastTone.DANGER)
            false
        }
    }
}
