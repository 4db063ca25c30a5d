/*
 * Composable that shows per-currency totals on one line, formatting each entry through
 * Privacy.amount in the secondary ink color at small size.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.theme.Scheme
import plan.jiyiho.cn.tally.ui.theme.Type

private class InstallmentDueCardTotals(
    private val byCurrency: Map<String, Long>,
    private val scheme: Scheme,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Entries appear in the map's iteration order, joined by " · ". For example, two entries
        // give "first · second", and an empty map gives an empty string. Overflow past one line
        // ends in an ellipsis.
        Text(
            text = byCurrency.entries.joinToString(" · ") { (ccy, value) -> Privacy.amount(value, ccy) },
            color = scheme.inkSecondary,
            fontSize = Type.sm,
            fontWeight = FontWeight.W500,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
