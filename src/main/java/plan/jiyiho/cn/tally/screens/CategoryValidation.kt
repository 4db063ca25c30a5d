/*
 * Validates a category draft against the existing categories and returns one message per failing
 * field. It also picks the next sort order within a sibling group, shows a toast when a reorder
 * fails, and draws a circular color swatch. validateCategory calls isDescendant to keep the tree
 * two levels deep and free of cycles. nextSortOrder gives a new category a slot after its
 * siblings, and SettingsSwatch shows a chosen color as nested discs.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.theme.LocalScheme

/**
 * CategorySheet — 分类管理（按 kind 分 Tab，2 级 tree + up/down reorder）。
 */
fun validateCategory(
    draft: CategoryDraft,
    categories: List<Category>,
    selfId: String?,
): Map<String, String> {
    // Keys are name, icon, color and parent_id, and an empty map means the draft is valid. Each
    // key holds only its first failing rule.
    val e = mutableMapOf<String, String>()
    // The name is trimmed before both the length and duplicate checks, so surrounding spaces never
    // count toward the 12-character limit.
    val nm = draft.name.trim()
    when {
        nm.isEmpty() -> e["name"] = "请输入分类名称"
        nm.length > 12 -> e["name"] = "分类名称最多 12 个字符"
        // Excluding selfId lets an edit keep its own name. Archived entries don't block reuse of a
        // name.
        categories.any { it.id != selfId && it.type == draft.kind && !it.archived && it.name.trim() == nm } ->
            e["name"] = "同类下已有同名分类"
    }
    // Icon and color are checked independently of the name, so one draft can return several keys
    // at once.
    if (draft.icon.isEmpty()) e["icon"] = "请选择图标"
    if (draft.color.isEmpty()) e["color"] = "请选择颜色"
    val pid = draft.parentId
    if (pid != null) {
        when {
            // This is checked before any lookup; for a new category selfId is null and this branch
            // never fires.
            pid == selfId -> e["parent_id"] = "不能把自己设为父分类"
            else -> {
                // The parent is looked up among all categories, archived ones included, so an
                // archived parent gets its own message rather than "does not exist".
                val parent = categories.firstOrNull { it.id == pid }
                when {
                    parent == null -> e["parent_id"] = "父分类不存在"
                    parent.type != draft.kind -> e["parent_id"] = "父分类必须同属收入或支出"
                    // A parent that itself has a parent would make the draft a third level.
                    parent.parent_id != null -> e["parent_id"] = "只支持两级分类，请选择一级分类作为父级"
                    parent.archived -> e["parent_id"] = "该父分类已停用，请先启用"
                    // True when selfId is an ancestor of the chosen parent, which would form a
                    // cycle.
                    selfId != null && isDescendant(categories, selfId, parent.id) ->
                        e["parent_id"] = "不能把自己的子分类设为父分类"
                    // 「有子分类下不能再变二级」— 业务层硬约束（编辑已有有子分类的一级时挡下）
                    selfId != null && categories.any { it.parent_id == selfId } ->
                        e["parent_id"] = "该分类下面还有子分类，不能再变成二级分类"
                }
            }
        }
    }
    // The map is returned even when it is empty, which callers treat as valid.
    return e
}

/** 沿 parent_id 向上判断 candidateId 是否已经是 ancestorId 的子（防环）。 */
private fun isDescendant(categories: List<Category>, ancestorId: String, candidateId: String): Boolean {
    // The walk starts at the candidate itself, so it returns true when candidateId equals
    // ancestorId.
    var cur: Category? = categories.firstOrNull { it.id == candidateId }
    // Walks up until a root or a parent id with no matching category.
    while (cur != null) {
        if (cur.id == ancestorId) return true
        // A parent_id that matches no category ends the walk and yields false.
        cur = cur.parent_id?.let { pid -> categories.firstOrNull { it.id == pid } }
    }
    return false
}

fun nextSortOrder(categories: List<Category>, type: String, parentId: String?): Int {
    // A null parentId selects the top-level group of that type.
    val group = categories.filter { it.type == type && it.parent_id == parentId }
    // Orders step by 10, so a group holding 10, 20 and 30 gets 40. An empty group starts at 10.
    return if (group.isEmpty()) 10 else (group.maxOf { it.sort_order } + 10)
}

/** 上移/下移（走 Store.moveCategory）。 */
internal suspend fun moveCategory(nav: Nav, id: String, up: Boolean) {
    // Only a Failed result produces a toast; any other result is silent.
    val m = Store.moveCategory(id, up)
    if (m is Mutation.Failed) {
        // A blank failure message falls back to the default text.
        nav.say(m.message.ifEmpty { "排序失败，数据未改动" }, ToastTone.NEUTRAL)
    }
}

// ───── 卡片 / 行组件 ─────
@Composable
fun SettingsSwatch(hex: String, active: Boolean, onClick: () -> Unit) {
    val s = LocalScheme.current
    // The outer disc is the ring: violet when active, the border color otherwise.
    Box(
        Modifier.pressable(onClick = onClick).size(30.dp).clip(CircleShape)
            .background(if (active) s.violet else s.border),
        contentAlignment = Alignment.Center,
    ) {
        // Layers 30, 26 and 22 dp leave a 2 dp ring and a 2 dp surface gap around the color.
        Box(Modifier.size(26.dp).clip(CircleShape).background(s.surface))
        // The innermost disc shows the color produced by settingsHexColor for the given hex
        // string.
        Box(Modifier.size(22.dp).clip(CircleShape).background(settingsHexColor(hex)))
    }
}
