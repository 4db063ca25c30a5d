/*
 * Sheet listing every incomesIntoLiabilities row with a checkbox, all ticked at first. On confirm
 * it maps each row currency to the first repaymentSourceAccounts account in that currency. It then
 * passes the picked ids and that map to Store.convertIncomesToRepayments. Success closes the sheet
 * with a success toast. Failure keeps it open and shows a danger toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.formatDateFull
import plan.jiyiho.cn.tally.core.incomesIntoLiabilities
import plan.jiyiho.cn.tally.core.repaymentSourceAccounts
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CheckRow
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.theme.Space

/**
 * 记在负债账户上的收入,逐笔勾选后改成还款;每种币种用第一个同币种资产账户付款。
 */
@Composable
fun RepaymentReviewSheet(nav: Nav, visible: Boolean) {
    val scope = rememberCoroutineScope()
    val transactions = Store.transactions
    val accounts = Store.accounts
    // Rows are recomputed only when the transaction or account list changes.
    val rows = remember(transactions, accounts) { incomesIntoLiabilities(transactions, accounts) }
    // The selection is keyed on rows, so any recompute of rows resets it to every row ticked.
    var picked by remember(rows) { mutableStateOf(rows.map { it.transaction.id }.toSet()) }
    var busy by remember { mutableStateOf(false) }
    Sheet(visible = visible, title = "改成还款", onDismiss = { nav.repaymentReview = false }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Muted("这些收入记在负债账户上，多半其实是还款。选中的会改成从资产账户还款，余额随之更正。")
            rows.forEachIndexed { i, row ->
                if (i > 0) Rule()
                val t = row.transaction
                CheckRow(
                    t.id in picked,
                    { on -> picked = if (on) picked + t.id else picked - t.id },
                    "${formatDateFull(t.occurred_at)} · ${row.liability.name} · ${Privacy.amount(t.amount_minor, row.liability.currency)}",
                )
            }
            Button(
                label = if (busy) "正在转换…" else "改成还款（${picked.size} 笔）",
                onClick = {
                    busy = true
                    val sources = rows.map { it.liability.currency }.distinct().mapNotNull { cur ->
                        repaymentSourceAccounts(Store.accounts, cur).firstOrNull()?.let { cur to it.id }
                    }.toMap()
                    scope.launch {
                        // picked is copied to a list when the coroutine starts, so later ticks do
                        // not change this request.
                        val result = Store.convertIncomesToRepayments(picked.toList(), sources)
                        busy = false
                        if (result is Mutation.Failed) nav.say(result.message, ToastTone.DANGER)
                        else {
                            nav.repaymentReview = false
                            nav.say("已改成还款", ToastTone.SUCCESS)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && picked.isNotEmpty(),
                busy = busy,
            )
        }
    }
}
