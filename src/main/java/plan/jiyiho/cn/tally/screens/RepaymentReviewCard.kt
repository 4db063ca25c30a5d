/*
 * Home card stating how many incomes were booked on liability accounts, for example three rows
 * give "有 3 笔收入…". Its button sets nav.repaymentReview, which opens the review sheet.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.IncomeIntoDebt
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.SectionTitle
import plan.jiyiho.cn.tally.ui.theme.Space

/** 提示有收入记在负债账户上,点开逐笔改成还款。 */
@Composable
internal fun RepaymentReviewCard(nav: Nav, rows: List<IncomeIntoDebt>) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            SectionTitle("可能是还款")
            Muted("有 ${rows.size} 笔收入记在负债账户上，多半其实是还款。")
            Button("去核对", { nav.repaymentReview = true }, tone = BtnTone.GHOST)
        }
    }
}
