/*
 * Adds quick-amount chips to a lazy list, one for each fixed preset not above limit and then one
 * for the whole limit; a tap writes that amount's input text into raw.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.ui.Chip

/** 常用金额快捷：不超过上限的预设金额 + 全部。 */
internal class EntrySheetChipRow(
    private val limit: Long,
    private val currency: String,
    private val raw: MutableState<String>,
    private val deposit: Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // With limit 60000 only 10000 and 50000 remain; a limit below 10000 leaves just the final
        // chip.
        val presets = listOf(10000L, 50000L, 100000L).filter { it <= limit }
        scope.items(presets.size) { i ->
            val v = presets[i]
            Chip(Money.symbol(currency) + Money.toInputString(v), false,
                { raw.value = Money.toInputString(v) })
        }
        scope.item {
            Chip(
                if (deposit) "全部差额" else "全部已攒", false,
                { raw.value = Money.toInputString(limit) },
            )
        }
    }
}
