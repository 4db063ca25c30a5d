/*
 * Click callback that moves the shared selected month to the captured newer key.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// 选择更新的可回看月份
internal class MonthlySummaryScreenSelectNewer(
    private val newer: String,
    private val selectedKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = newer
    }
}
