/*
 * Draws one day's header row with the date label on the left and that day's totals on the right.
 * The label takes all leftover width through weight(1f). When the day mixes currencies, a single
 * marker replaces the totals, because amounts in different currencies are not added together.
 * Otherwise income, expense and net are formatted in the given currency through Privacy.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 一天的标题行:日期,右侧当天收支;多币种的日子不合计。 */
@Composable
internal fun DayHead(
    label: String,
    currency: String,
    multi: Boolean,
    incomeMinor: Long,
    expenseMinor: Long,
    netMinor: Long,
) {
    val scheme = s
    Row(
        Modifier.fillMaxWidth().padding(top = Space.s3, bottom = Space.s1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Text(label, Modifier.weight(1f), scheme.inkSecondary, Type.sm, FontWeight.W600)
        if (multi) {
            Text("多币种", color = scheme.inkTertiary, fontSize = Type.xs)
        } else {
            // Income and expense appear only when positive, so a day with only expenses shows just
            // "支" and "净".
            if (incomeMinor > 0) Text("收 " + Privacy.amount(incomeMinor, currency), color = scheme.positive, fontSize = Type.xs)
            if (expenseMinor > 0) Text("支 " + Privacy.amount(expenseMinor, currency), color = scheme.expense, fontSize = Type.xs)
            // Net is always shown, even when it is zero, and goes through Privacy.signed rather
            // than Privacy.amount.
            Text("净 " + Privacy.signed(netMinor, currency, true), color = scheme.inkTertiary, fontSize = Type.xs)
        }
    }
}
