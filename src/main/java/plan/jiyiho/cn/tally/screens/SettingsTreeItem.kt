/*
 * Builds the category-and-tag card of the settings list. SettingsTreeItem holds the tree, drag,
 * collapse and tag-editing state it is built with, and when invoked it forwards all of that state
 * to SettingsTreeItemContent inside a Card. The content draws the expense/income switch, one
 * animated row per tree entry, links for a new category and templates, the tag chips, and an input
 * for adding a tag. Adding goes through createSettingsTag, which validates the draft, launches the
 * save on scope and uses tagSaving to block a second save until the first finishes.
 */
package plan.jiyiho.cn.tally.screens

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

// 分类树卡片：把树、拖拽、折叠与标签编辑状态原样交给卡片内容。
internal class SettingsTreeItem(
    private val kind: String,
    private val nav: Nav,
    private val tree: List<TreeEntry>,
    private val tags: List<Tag>,
    private val visibleLastId: String,
    private val childEnter: EnterTransition,
    private val childExit: ExitTransition,
    private val dragShifts: HashMap<String, Float>,
    private val drag: MutableState<CategoryDrag?>,
    private val scope: CoroutineScope,
    private val pendingParentDrag: MutableState<Pair<TreeEntry, Float>?>,
    private val collapsedCategoryIds: MutableState<Set<String>>,
    private val rowLayouts: HashMap<String, RowBox>,
    private val visibleTree: List<TreeEntry>,
    private val haptics: HapticFeedback,
    private val parentDragOnly: MutableState<Boolean>,
    private val dragExpandSnapshot: MutableState<Set<String>?>,
    private val uiPrefs: SharedPreferences,
    private val pageTop: MutableFloatState,
    private val dragTarget: MutableIntState,
    private val dragDelta: MutableFloatState,
    private val fingerY: MutableFloatState,
    private val scrollShift: MutableFloatState,
    private val dropTop: MutableState<Float?>,
    private val reduceMotion: Boolean,
    private val pageLeft: MutableFloatState,
    private val childCounts: Map<String, Int>,
    private val categories: List<Category>,
    private val transactions: List<Transaction>,
    private val busyCategory: MutableState<String?>,
    private val scheme: Scheme,
    private val tagNameDraft: MutableState<String>,
    private val tagErrors: MutableState<Map<String, String>>,
    private val tagSaving: MutableState<Boolean>,
) {
    // The constructor values are passed positionally, so their order here must match the parameter
    // order of SettingsTreeItemContent exactly.
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(padding = Space.s4) {
            SettingsTreeItemContent(
                kind, nav, tree, tags, visibleLastId, childEnter, childExit,
                dragShifts, drag, scope, pendingParentDrag, collapsedCategoryIds,
                rowLayouts, visibleTree, haptics, parentDragOnly, dragExpandSnapshot,
                uiPrefs, pageTop, dragTarget, dragDelta, fingerY, scrollShift, dropTop,
                reduceMotion, pageLeft, childCounts, categories, transactions, busyCategory,
                scheme, tagNameDraft, tagErrors, tagSaving,
            )
        }
    }
}

/** 分类与标签卡片的内容:收支切换、分类树、新建分类与模板,再是标签与新建标签。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsTreeItemContent(
    kind: String,
    nav: Nav,
    tree: List<TreeEntry>,
    tags: List<Tag>,
    visibleLastId: String,
    childEnter: EnterTransition,
    childExit: ExitTransition,
    dragShifts: HashMap<String, Float>,
    drag: MutableState<CategoryDrag?>,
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
    pageLeft: MutableFloatState,
    childCounts: Map<String, Int>,
    categories: List<Category>,
    transactions: List<Transaction>,
    busyCategory: MutableState<String?>,
    scheme: Scheme,
    tagNameDraft: MutableState<String>,
    tagErrors: MutableState<Map<String, String>>,
    tagSaving: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        // The first segment is selected only when kind is "expense"; any other kind shows 收入 as
        // selected.
        Segmented(listOf("支出", "收入"), if (kind == "expense") 0 else 1, remember(nav) { SettingsKindAction(nav) })
        // The ids in visibleTree become a set so that each row of the full tree can check its
        // visibility in constant time.
        val visibleIds = visibleTree.map { it.category.id }.toSet()
        // Every entry of the full tree stays composed and keyed by its category id. Rows missing
        // from visibleTree are hidden through AnimatedVisibility rather than removed, so they
        // animate out with childExit and back in with childEnter. The key keeps each row's state
        // tied to its category when the order changes.
        tree.forEach { entry ->
            key(entry.category.id) {
                // The dragged row is drawn above its neighbours.
                AnimatedVisibility(
                    entry.category.id in visibleIds, Modifier.zIndex(if (drag.value?.id == entry.category.id) 1f else 0f),
                    enter = childEnter, exit = childExit,
                ) {
                    // A CategoryAnimatedRow is built for this entry from the shared drag, layout
                    // and collapse state and is invoked inside with, so the row draws within this
                    // AnimatedVisibility content.
                    with(
                        CategoryAnimatedRow(
                            entry, visibleLastId, dragShifts, drag, tree, scope, pendingParentDrag, collapsedCategoryIds,
                            rowLayouts, visibleTree, haptics, parentDragOnly, dragExpandSnapshot, uiPrefs, pageTop,
                            dragTarget, dragDelta, fingerY, scrollShift, dropTop, reduceMotion, nav, pageLeft,
                            childCounts, categories, transactions, busyCategory, kind,
                        ),
                    ) { invoke() }
                }
            }
        }
        // Sets nav.categorySheet to a form with null as its first value and the current kind.
        // Unlike the templates row below, this lambda is not remembered.
        SettingsNavRow("plus", "新建分类", "", "", { nav.categorySheet = Nav.CategoryForm(null, kind) })
        SettingsNavRow("layers", "我的模板", "一次加上一组常用分类", "", remember(nav) { TemplateSheetAction(nav) })
        Rule()
        Text("标签", color = scheme.ink, fontSize = Type.body, fontWeight = FontWeight.W600)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            // Each chip is drawn unselected, and tapping one sets nav.tagEdit to that tag.
            tags.forEach { tag -> Chip(tag.name, false, { nav.tagEdit = tag }) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            // Any keystroke clears all tag errors at once. The field shows as an error only while
            // a "name" error exists, and its length is capped at TAG_NAME_LIMIT.
            Input(
                tagNameDraft.value, { tagNameDraft.value = it; tagErrors.value = emptyMap() }, Modifier.weight(1f),
                placeholder = "新标签名", maxLength = TAG_NAME_LIMIT, isError = tagErrors.value["name"] != null,
            )
            // While a save runs, the button is disabled and shows busy; together with the guard in
            // createSettingsTag, this keeps one tap from starting two saves.
            Button(
                "添加", { createSettingsTag(nav, scope, tagNameDraft, tagErrors, tagSaving) },
                tone = BtnTone.SOFT, height = 40.dp, enabled = !tagSaving.value, busy = tagSaving.value,
            )
        }
        // The name error, whether from validation or from a failed save, appears under the input
        // row in the expense colour.
        tagErrors.value["name"]?.let { Text(it, color = scheme.expense, fontSize = Type.xs) }
    }
}

/** 按草稿名新建一个标签;名字不过校验或正在保存时不动,失败的文案记在 tagErrors["name"]。 */
private fun createSettingsTag(
    nav: Nav,
    scope: CoroutineScope,
    tagNameDraft: MutableState<String>,
    tagErrors: MutableState<Map<String, String>>,
    tagSaving: MutableState<Boolean>,
) {
    // A tap during a save does nothing, because the flag is reset only inside the launched
    // coroutine.
    if (tagSaving.value) return
    // validateTagName receives the raw draft and the current Store.tags. Any non-null result
    // becomes the name error, and nothing is saved.
    val error = validateTagName(tagNameDraft.value, Store.tags, null)
    if (error != null) { tagErrors.value = mapOf("name" to error); return }
    // The stored name is trimmed, so a draft of "  food " is saved and announced as "food".
    val name = tagNameDraft.value.trim()
    // The flag is set before launch so that a tap arriving before the coroutine starts is already
    // blocked.
    tagSaving.value = true
    scope.launch {
        // The new tag gets a fresh id from Store.newId and a colour that nextTagColor picks from
        // the tags that exist at this point.
        val result = Store.upsertTag(Tag(Store.newId(), name, nextTagColor(Store.tags)))
        // The flag is cleared before the result is looked at, so the button frees up on both
        // success and failure.
        tagSaving.value = false
        // A Failed mutation keeps the draft and shows its message. Any other result clears the
        // draft and shows a success toast that names the tag.
        if (result is Mutation.Failed) tagErrors.value = mapOf("name" to result.message)
        else { tagNameDraft.value = ""; nav.say("已新建标签「$name」", ToastTone.SUCCESS) }
    }
}
