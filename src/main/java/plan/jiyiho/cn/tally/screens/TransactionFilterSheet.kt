/*
 * Shows a bottom sheet that edits a shared TransactionFilters object in place. The type segment,
 * the favourites chip and the clear button all write its fields directly, so every screen reading
 * the same instance refilters on its next recomposition. Visibility follows filters.sheetOpen, and
 * this sheet never clears that flag itself; onDismiss is left to do that.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * Index 0 is null, which means no type filter. The other keys get their labels from TYPE_LABELS,
 * and a key with no label falls back to 全部.
 */
private val FILTER_TYPE_KEYS = listOf(null, "expense", "income", "transfer", "repayment")

/** 明细筛选:按类型;列表子页还可只看收藏。 */
@Composable
fun TransactionFilterSheet(filters: TransactionFilters, onDismiss: () -> Unit, listMode: Boolean) {
    Sheet(visible = filters.sheetOpen, title = "筛选", onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            Field(label = "类型") {
                // A type not in the list makes indexOf return -1, which is clamped to 0. The
                // segment then shows 全部 while filters.type keeps its value.
                Segmented(
                    FILTER_TYPE_KEYS.map { it?.let { k -> TYPE_LABELS[k] } ?: "全部" },
                    FILTER_TYPE_KEYS.indexOf(filters.type).coerceAtLeast(0),
                    { filters.type = FILTER_TYPE_KEYS[it] },
                    Modifier.fillMaxWidth(),
                    true,
                )
            }
            if (listMode) {
                Chip("只看收藏", filters.favoriteOnly, ToggleFavoriteOnly(filters), icon = "star")
            }
            Button("清除筛选", { filters.type = null; filters.favoriteOnly = false }, Modifier.fillMaxWidth(), tone = BtnTone.GHOST)
        }
    }
}
