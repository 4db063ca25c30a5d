/*
 * Wraps the repayment review card as a lazy list item, holding the navigator and the rows to
 * review.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.IncomeIntoDebt

/** The repayment review card item. */
internal class ReadyHomeRepaymentItem(
    private val nav: Nav,
    private val reviewRows: List<IncomeIntoDebt>,
) {
    /**
     * The rows are handed on to the card unchanged.
     */
    @Composable
    operator fun LazyItemScope.invoke() = RepaymentReviewCard(nav, reviewRows)
}
