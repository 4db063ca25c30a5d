/*
 * Three equal-width buttons start an expense, income or transfer entry, each through a handler
 * that wraps onStart. The handlers are remembered with onStart as key, so the same callback keeps
 * the same handler instances across recompositions. Only the expense button uses the default tone,
 * and the other two are ghost.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.Card
import plan.jiyiho.cn.tally.ui.theme.Space

/** 快速记一笔:支出、收入、转账。 */
@Composable
internal fun QuickCard(onStart: (String) -> Unit) {
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            Button("支出", remember(onStart) { QuickCardExpenseStart(onStart) }, Modifier.weight(1f), icon = "minus")
            Button("收入", remember(onStart) { QuickCardIncomeStart(onStart) }, Modifier.weight(1f), tone = BtnTone.GHOST, icon = "plus")
            Button("转账", remember(onStart) { QuickCardTransferStart(onStart) }, Modifier.weight(1f), tone = BtnTone.GHOST, icon = "repeat")
        }
    }
}
