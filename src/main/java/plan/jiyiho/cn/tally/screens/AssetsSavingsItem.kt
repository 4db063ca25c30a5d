/*
 * Shows the savings overview card as a lazy list item, passing nav through unchanged.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import plan.jiyiho.cn.tally.Nav

// ═══════ 储蓄概览 ═══════
internal class AssetsSavingsItem(
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Show() {
        SavingsShelfCard(nav)
    }
}
