/*
 * Gives the whole bar chart one accessibility label, built only from the number of points and
 * passed through I18n.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.core.MonthlyPoint

// 整个柱状图的无障碍描述，经 I18n 翻译
internal class AnTrendDescription(private val points: List<MonthlyPoint>) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(node: SemanticsPropertyReceiver) {
        // Only points.size enters the text, so each month's amounts never reach this label.
        node.contentDescription = I18n.translate("近 ${points.size} 个月支出柱状图")
    }
}
