package plan.jiyiho.cn.tally.screens

import android.content.SharedPreferences
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Tag
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Space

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
    private val dropTop: MutableState<Float>,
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
    // Arguments go to SettingsTreeItemContent by position, in constructor order. Many fields share
    // a type, such as the five MutableFloatState and the HashMaps. Swapping two of them would
    // still compile but would mix up their state, so keep both lists in the same order.
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The MutableState and HashMap fields are the caller's own objects. Drag, collapse and tag
        // edits made inside the card reach the caller and outlive this wrapper being rebuilt.
        Card(pad = Space.s4) {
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
