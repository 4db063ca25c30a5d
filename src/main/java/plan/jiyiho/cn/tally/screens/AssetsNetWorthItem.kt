/*
 * Shows the net worth card as a lazy list item, passing it the snapshot's single, per-currency and
 * mixed-currency figures.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.core.NetWorthSnapshot

// ═══════ 净资产（含多币种分组） ═══════
internal class AssetsNetWorthItem(
    private val net: NetWorthSnapshot,
    private val toggleWorth: () -> Unit,
    private val worthHidden: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Show() {
        // worthHidden is read here, so flipping it through toggleWorth redraws the card.
        NetWorthCard(
            single = net.single_currency, currencies = net.by_currency,
            mixed = net.mixed_currency,
            hidden = worthHidden.value, onToggleHidden = toggleWorth)
    }
}
