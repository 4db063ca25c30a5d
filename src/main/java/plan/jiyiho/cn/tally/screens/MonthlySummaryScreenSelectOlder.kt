/*
 * Click callback that moves the shared selected month to the captured older key.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// 选择更早的可回看月份
internal class MonthlySummaryScreenSelectOlder(
    private val older: String,
    private val selectedKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = older
    }
}
