/*
 * Renders one row of a category tree and runs the long-press drag that reorders a row among its
 * siblings. The caller owns all the drag state (drag, dragTarget, dragDelta, dragShifts,
 * rowLayouts, the collapse set and its snapshot) and passes the same objects to every row. That
 * sharing is what lets one row's drag slide the others through dragShifts. Each row records its
 * box in rowLayouts. onDragStart captures the sibling order, and onDrag turns the accumulated
 * offset into a target slot and a shift for each sibling. endDrag resets everything and, if the
 * slot changed, saves the new order through Store.reorderCategories. busyCategory blocks new drags
 * until the save returns.
 */
package plan.jiyiho.cn.tally.screens

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.IconTile
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.pressRow
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 一行分类在根布局里的 top 与高度。 */
internal class RowBox(val top: Float, val height: Float)

/** 正在拖的分类:同一层兄弟的 id 顺序与它的起始下标。 */
internal class CategoryDrag(val id: String, val siblings: List<String>, val from: Int)

/** 收起的父分类 id 存在 tally_ui_state 的这个键下。 */
internal const val COLLAPSED_CATEGORIES_KEY = "fold.categories"

/**
 * 分类树的一行:点开编辑;父分类可收起子分类;长按拖动只在同一层内换位,松手后写入新顺序。
 * 拖一级分类时先收起全部子分类(松手后恢复),让一级分类连成一列。
 */
@Composable
internal fun CategoryTreeRow(
    dragShifts: HashMap<String, Float>,
    drag: MutableState<CategoryDrag?>,
    tree: List<TreeEntry>,
    scope: CoroutineScope,
    pendingParentDrag: MutableState<Pair<TreeEntry, Float>?>,
    collapsedCategoryIds: MutableState<Set<String>>,
    rowLayouts: HashMap<String, RowBox>,
    visibleTree: List<TreeEntry>,
    haptics: HapticFeedback,
    parentDragOnly: MutableState<Boolean>,
    dragExpandSnapshot: MutableState<Set<String>?>,
    uiPrefs: SharedPreferences,
    pageTop: MutableFloatState,
    dragTarget: MutableIntState,
    dragDelta: MutableFloatState,
    fingerY: MutableFloatState,
    scrollShift: MutableFloatState,
    dropTop: MutableState<Float?>,
    reduceMotion: Boolean,
    nav: Nav,
    pageLeft: MutableFloatState,
    childCounts: Map<String, Int>,
    categories: List<Category>,
    transactions: List<Transaction>,
    busyCategory: MutableState<String?>,
    kind: String,
    entry: TreeEntry,
    last: Boolean,
) {
    val scheme = s
    val cat = entry.category
    // A category missing from childCounts counts as having no children; this value decides both
    // the detail text and whether the chevron appears.
    val children = childCounts[cat.id] ?: 0
    val collapsed = cat.id in collapsedCategoryIds.value
    val dragging = drag.value?.id == cat.id
    // Reading dragTarget makes every row recompose when the drop slot moves, so dragShifts is re-read.
    val shift = if (dragging) dragDelta.floatValue else if (dragTarget.intValue >= 0) dragShifts[cat.id] ?: 0f else 0f
    // Counts only transactions filed directly under this id, not those under its children. It is
    // recomputed only when the transactions list instance or the id changes.
    val used = remember(transactions, cat.id) { transactions.count { it.category_id == cat.id } }
    // For example, an archived category with 2 children and 5 transactions reads "已停用 · 2 个子分类 · 5
    // 笔". With no parts the result is empty, and the detail line is skipped.
    val detail = listOfNotNull(
        if (cat.archived) "已停用" else null,
        if (children > 0) "$children 个子分类" else null,
        if (used > 0) "$used 笔" else null,
    ).joinToString(" · ")
    // Copies the drag and target before clearing them, so that shared state resets (rows stop
    // shifting) even when nothing is saved. The collapse set is restored only if a top-level drag
    // took a snapshot.
    fun endDrag() {
        val d = drag.value
        val target = dragTarget.intValue
        drag.value = null
        dragTarget.intValue = -1
        dragDelta.floatValue = 0f
        dragShifts.clear()
        dragExpandSnapshot.value?.let { collapsedCategoryIds.value = it }
        dragExpandSnapshot.value = null
        parentDragOnly.value = false
        // Nothing is saved when no drag was active, no slot was chosen, or the row was dropped
        // where it started.
        if (d == null || target < 0 || target == d.from) return
        // target is a slot among the other siblings, which matches removing first and then
        // inserting. For example, [a,b,c,d] with a dragged from 0 to target 2 gives [b,c,d] and
        // then [b,c,a,d].
        val order = d.siblings.toMutableList().apply { removeAt(d.from); add(target, d.id) }
        // Set before the launch and cleared once the store returns, whatever the result. While it
        // is set, every row refuses to start a drag and this row shows 保存中….
        busyCategory.value = d.id
        scope.launch {
            val result = Store.reorderCategories(order)
            busyCategory.value = null
            // Only a Failed result raises a toast; any other result passes silently.
            if (result is Mutation.Failed) nav.say(result.message, ToastTone.DANGER)
        }
    }
    // Measured outside the translation, so a row's box is where it sits in the list, not where it is drawn.
    Column(
        Modifier.onGloballyPositioned { rowLayouts[cat.id] = RowBox(it.boundsInRoot().top, it.size.height.toFloat()) }
            .graphicsLayer { translationY = shift },
    ) {
        // The row takes both a tap, which opens the edit form for this category and its type, and
        // the long-press drag.
        Row(
            Modifier.fillMaxWidth()
                .pressRow { nav.categorySheet = Nav.CategoryForm(cat, cat.type) }
                .pointerInput(cat.id, tree) {
                    // The pointerInput is keyed on cat.id and tree, so the gesture restarts with a
                    // fresh sibling list whenever the tree changes.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            if (busyCategory.value == null && drag.value == null) {
                                // Siblings are tree entries with the same parent_id, kept in tree
                                // order; for a top-level row that means every entry whose parent
                                // is null.
                                val siblings = tree.filter { it.category.parent_id == cat.parent_id }.map { it.category.id }
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                // For a top-level drag, the current collapse set is saved first
                                // and then every id in childCounts is collapsed, so top-level rows
                                // sit next to each other. This change is not written to uiPrefs,
                                // and endDrag puts the snapshot back.
                                if (cat.parent_id == null) {
                                    dragExpandSnapshot.value = collapsedCategoryIds.value
                                    collapsedCategoryIds.value = collapsedCategoryIds.value + childCounts.keys
                                    parentDragOnly.value = true
                                }
                                drag.value = CategoryDrag(cat.id, siblings, siblings.indexOf(cat.id))
                                // Starting the target at from means a release without movement
                                // gives target == from, so endDrag saves nothing.
                                dragTarget.intValue = siblings.indexOf(cat.id)
                                dragDelta.floatValue = 0f
                            }
                        },
                        onDrag = { change, amount ->
                            val d = drag.value
                            val me = rowLayouts[cat.id]
                            if (d != null && d.id == cat.id && me != null) {
                                // Consuming the change keeps enclosing gesture handlers, such as a
                                // scrolling list, from acting on the same movement.
                                change.consume()
                                dragDelta.floatValue += amount.y
                                // The slot is the number of other siblings whose middle lies above the dragged row's middle.
                                val middle = me.top + me.height / 2 + dragDelta.floatValue
                                // Example: rows 60 tall with tops 0, 60, 120 and 180. Dragging the
                                // first row down 100 puts its middle at 130. b's middle (90) is
                                // above it, c's (150) and d's (210) are not, so target is 1.
                                val target = d.siblings.count { id ->
                                    id != cat.id && rowLayouts[id]?.let { it.top + it.height / 2 < middle } == true
                                }
                                d.siblings.forEachIndexed { i, id ->
                                    dragShifts[id] = when {
                                        id == cat.id -> 0f
                                        // When moving down, rows from from+1 to target slide up
                                        // one dragged-row height into the gap; in the example
                                        // above, b shifts by -60.
                                        target > d.from && i in d.from + 1..target -> -me.height
                                        // When moving up, rows from target to from-1 slide down by
                                        // the dragged row's height.
                                        target < d.from && i in target until d.from -> me.height
                                        else -> 0f
                                    }
                                }
                                // Written last, so rows that recompose on the new slot read a
                                // fully updated dragShifts.
                                dragTarget.intValue = target
                            }
                        },
                        onDragEnd = { if (drag.value?.id == cat.id) endDrag() },
                        onDragCancel = { if (drag.value?.id == cat.id) endDrag() },
                    )
                }
                .padding(start = if (cat.parent_id != null) Space.s6 else 0.dp, top = Space.s2, bottom = Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
        ) {
            // A category with an empty icon string is shown with the "tag" icon.
            IconTile(cat.icon.ifEmpty { "tag" }, size = 30.dp, iconSize = 16.dp)
            Column(Modifier.weight(1f)) {
                // Archived categories keep their place in the tree but draw their name in tertiary
                // ink.
                Text(cat.name, color = if (cat.archived) scheme.inkTertiary else scheme.ink, fontSize = Type.body)
                if (detail.isNotEmpty()) Text(detail, color = scheme.inkTertiary, fontSize = Type.xs)
            }
            if (busyCategory.value == cat.id) Text("保存中…", color = scheme.inkTertiary, fontSize = Type.xs)
            // The collapse chevron appears only on rows that have children.
            if (children > 0) {
                Row(
                    Modifier.pressable({
                        // Toggles this id in a new set. The same set goes to the UI state and,
                        // through apply(), to uiPrefs, so the fold survives a restart.
                        val next = if (collapsed) collapsedCategoryIds.value - cat.id else collapsedCategoryIds.value + cat.id
                        collapsedCategoryIds.value = next
                        uiPrefs.edit().putStringSet(COLLAPSED_CATEGORIES_KEY, next).apply()
                    }),
                ) { TallyIcon(if (collapsed) "chevron_down" else "chevron_up", scheme.inkTertiary, size = 18.dp) }
            }
        }
        // Every row except the last draws a divider below itself.
        if (!last) Rule()
    }
}
