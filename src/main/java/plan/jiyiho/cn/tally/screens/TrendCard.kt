/*
 * Draws a paired-bar chart of monthly income and expense, with a caption for one chosen month.
 * trendMaxOf gives the single scale that every bar is divided by, so the largest value in the
 * whole series reaches the full 88 dp. Tapping a month reports its key through onPick, and the
 * caller decides which point comes back as shown and selectedKey. An empty series gives a scale of
 * 1 and an empty bar row.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.core.MonthlyPoint
import plan.jiyiho.cn.tally.core.monthFullLabel
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 趋势图的纵轴上限:各月收入与支出中最大的一个,至少为 1。 */
internal fun trendMaxOf(series: List<MonthlyPoint>): Long =
    series.maxOfOrNull { maxOf(it.income_minor, it.expense_minor) }?.coerceAtLeast(1L) ?: 1L

/** 近几个月的收支柱形;点一个月份查看它的数字。 */
@Composable
internal fun TrendCard(
    series: List<MonthlyPoint>,
    shown: MonthlyPoint?,
    max: Long,
    currency: String,
    now: Long,
    selectedKey: String?,
    onPick: (String) -> Unit,
) {
    val scheme = s
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s3)) {
            SectionTitle("收支趋势")
            // The 96 dp row leaves 8 dp of room above the tallest 88 dp bar, and bars grow up from
            // the bottom.
            Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Bottom) {
                series.forEach { p ->
                    val alpha = if (p.key == selectedKey) 1f else 0.45f
                    // The whole income and expense pair is one tap target. The selected month is
                    // drawn fully opaque and the others at 45%.
                    Row(Modifier.pressable({ onPick(p.key) }), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A bar's height is 88 × amount / max dp. For example, income 25,000 with
                        // a max of 50,000 gives 44 dp, and a zero amount gives a bar of no height.
                        Box(Modifier.width(8.dp).height((88f * p.income_minor / max).dp).clip(RoundedCornerShape(2.dp)).background(scheme.positive.copy(alpha = alpha)))
                        Box(Modifier.width(8.dp).height((88f * p.expense_minor / max).dp).clip(RoundedCornerShape(2.dp)).background(scheme.expense.copy(alpha = alpha)))
                    }
                }
            }
            // No caption is drawn while no month is shown. The amounts use the summary form of
            // Privacy.amount.
            if (shown != null) {
                Text(
                    monthFullLabel(shown.key) + " · 收入 " + Privacy.amount(shown.income_minor, currency, summary = true) +
                        " · 支出 " + Privacy.amount(shown.expense_minor, currency, summary = true),
                    color = scheme.inkSecondary, fontSize = Type.xs,
                )
            }
        }
    }
}
