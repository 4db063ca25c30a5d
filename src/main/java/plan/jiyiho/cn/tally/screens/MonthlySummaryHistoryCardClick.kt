/*
 * Adapts one summary to a no-argument click callback that passes that summary's month key to
 * onClick.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.MonthlySummary

// 处理历史摘要卡点击
internal class MonthlySummaryHistoryCardClick(
    private val onClick: (String) -> Unit,
    private val summary: MonthlySummary,
) : () -> Unit {
    override fun invoke() = onClick(summary.monthKey)
}
