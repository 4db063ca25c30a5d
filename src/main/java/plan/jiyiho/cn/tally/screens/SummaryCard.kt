/*
 * Draws the home period card from totals that are already computed. Net, income and expense go
 * through Privacy so they can be hidden, and optional budget progress and notes for due
 * installments, owed liabilities and mixed currencies follow. The only arithmetic done here is the
 * budget ratio and the amount left or exceeded.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import plan.jiyiho.cn.tally.core.InstallmentDueRow
import plan.jiyiho.cn.tally.core.LiabilityOwed
import plan.jiyiho.cn.tally.core.PeriodSummary
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.CardNote
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.ProgressTrack
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/** 首页本期收支:结余、收入、支出,有预算时显示用掉的比例,另列待还分期与欠款。 */
@Composable
internal fun SummaryCard(
    periodLabel: String,
    summary: PeriodSummary,
    currency: String,
    mixedCurrency: Boolean,
    budgetMinor: Long,
    defaultCurrency: String,
    dueRows: List<InstallmentDueRow>,
    hasInstallments: Boolean,
    liabilities: List<LiabilityOwed>,
) {
    val scheme = s
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(periodLabel + " · 结余", Modifier.weight(1f), color = scheme.inkTertiary, fontSize = Type.xs)
                // The label names what a tap will do, so while amounts are hidden it offers to
                // show them.
                SectionEye(Privacy.enabled, if (Privacy.enabled) "显示金额" else "隐藏金额", PrivacyEyeToggle)
            }
            Text(Privacy.signed(summary.net_minor, currency, true, summary = true), color = scheme.ink, fontSize = Type.h2, fontWeight = FontWeight.W600)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s4)) {
                Text("收入 " + Privacy.amount(summary.income_minor, currency, summary = true), color = scheme.positive, fontSize = Type.sm)
                Text("支出 " + Privacy.amount(summary.expense_minor, currency, summary = true), color = scheme.expense, fontSize = Type.sm)
            }
            // The budget is saved in the default currency, so it is compared only when the card's
            // currency is that one, and a zero budget hides the block.
            if (budgetMinor > 0 && currency == defaultCurrency) {
                // With a 10000 budget, 12000 spent gives 1.2, a full bar in expense colour and
                // 2000 over. 4000 spent gives 0.4 and 6000 left. Exactly 10000 does not count as
                // over and shows 0 left.
                val used = summary.expense_minor.toFloat() / budgetMinor
                ProgressTrack(used.coerceIn(0f, 1f), color = if (used > 1f) scheme.expense else scheme.violet)
                Text(
                    if (used > 1f) "已超出预算 " + Privacy.amount(summary.expense_minor - budgetMinor, currency, summary = true)
                    else "预算还剩 " + Privacy.amount(budgetMinor - summary.expense_minor, currency, summary = true),
                    color = scheme.inkSecondary, fontSize = Type.xs,
                )
            }
            if (hasInstallments && dueRows.isNotEmpty()) CardNote("本期有 ${dueRows.size} 期分期待还")
            // Adds one note per liability entry with a positive owed amount; zero or negative
            // balances add nothing.
            liabilities.filter { it.owed_minor > 0 }.forEach {
                CardNote("欠款 " + Privacy.amount(it.owed_minor, it.currency, summary = true) + " · ${it.account_count} 个账户")
            }
            if (mixedCurrency) CardNote("含其他币种的记录，合计只算 $currency")
        }
    }
}
