/*
 * Packages every input one category row needs and, when invoked from an AnimatedVisibilityScope,
 * hands them to CategoryTreeRow under a key tied to the category id. The MutableState,
 * MutableFloatState, MutableIntState and HashMap fields are object references, so the row reads
 * and writes the same drag, layout, collapse and scroll state as any other holder of those
 * objects. As a data class, two instances compare equal when all their fields are equal.
 */
package plan.jiyiho.cn.tally.screens

import android.content.SharedPreferences

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Transaction

internal data class CategoryAnimatedRow(
    val entry: TreeEntry,
    val visibleLastId: String,
    val dragShifts: HashMap<String, Float>,
    val drag: MutableState<CategoryDrag?>,
    val tree: List<TreeEntry>,
    val scope: CoroutineScope,
    val pendingParentDrag: MutableState<Pair<TreeEntry, Float>?>,
    val collapsedCategoryIds: MutableState<Set<String>>,
    val rowLayouts: HashMap<String, RowBox>,
    val visibleTree: List<TreeEntry>,
    val haptics: HapticFeedback,
    val parentDragOnly: MutableState<Boolean>,
    val dragExpandSnapshot: MutableState<Set<String>?>,
    val uiPrefs: SharedPreferences,
    val pageTop: MutableFloatState,
    val dragTarget: MutableIntState,
    val dragDelta: MutableFloatState,
    val fingerY: MutableFloatState,
    val scrollShift: MutableFloatState,
    val dropTop: MutableState<Float?>,
    val reduceMotion: Boolean,
    val nav: Nav,
    val pageLeft: MutableFloatState,
    val childCounts: Map<String, Int>,
    val categories: List<Category>,
    val transactions: List<Transaction>,
    val busyCategory: MutableState<String?>,
    val kind: String,
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // Keying on the category id ties the row's remembered state to the category rather than to
        // its slot, so that state follows the category if the list order changes.
        key(entry.category.id) {
        // Arguments are positional and must stay in CategoryTreeRow's parameter order; the last
        // one is true only for the entry whose id equals visibleLastId.
        CategoryTreeRow(
            dragShifts,
            drag,
            tree,
            scope,
            pendingParentDrag,
            collapsedCategoryIds,
            rowLayouts,
            visibleTree,
            haptics,
            parentDragOnly,
            dragExpandSnapshot,
            uiPrefs,
            pageTop,
            dragTarget,
            dragDelta,
            fingerY,
            scrollShift,
            dropTop,
            reduceMotion,
            nav,
            pageLeft,
            childCounts,
            categories,
            transactions,
            busyCategory,
            kind,
            entry,
            entry.category.id == visibleLastId,
        )
        }
    }
}
