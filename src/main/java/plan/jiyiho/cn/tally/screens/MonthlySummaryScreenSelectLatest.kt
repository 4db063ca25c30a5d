/*
 * Click callback that writes the captured latest key into the shared selected month state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

// 回到最近上一月
internal class MonthlySummaryScreenSelectLatest(
    private val latestKey: String,
    private val selectedKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = latestKey
    }
}
