/*
 * Click callback that sets the shared selected month to the key captured when it was built.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// 选择目标摘要月份
internal class MonthlySummaryScreenSelectKey(
    private val key: String,
    private val selectedKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = key
    }
}
