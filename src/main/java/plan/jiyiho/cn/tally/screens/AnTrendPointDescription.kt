/*
 * Labels a single bar for accessibility with its short month name and its expense formatted in the
 * given currency.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import plan.jiyiho.cn.tally.core.MonthlyPoint
import plan.jiyiho.cn.tally.core.monthShort

internal class AnTrendPointDescription(
    private val point: MonthlyPoint,
    private val currency: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(node: SemanticsPropertyReceiver) {
        // The label is the month text, then a space, then the AnFmt.money result for
        // expense_minor.
        node.contentDescription = monthShort(point.key) + " " + AnFmt.money(point.expense_minor, currency)
    }
}
