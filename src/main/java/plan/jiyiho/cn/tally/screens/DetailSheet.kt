/*
 * Shows one transaction's details and lets the user edit it, toggle its favourite flag, or delete
 * it with undo. For installment purchases, a section also settles the next period, re-splits it,
 * or calibrates the debt account. Deletion is a two-step handoff: the confirm modal
 * (ConfirmDeleteTransaction) only stores the id in pendingDelete. A LaunchedEffect keyed on that
 * id then runs the store delete, closes the sheet and offers a restore. The installment section
 * keeps its own busy and error state per action and recomputes repayment progress whenever
 * Store.dataVersion changes.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.installmentDeductionFor
import plan.jiyiho.cn.tally.core.isTwoAccountType
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.repaymentSourceAccounts
import plan.jiyiho.cn.tally.core.transactionAccountLabel
import plan.jiyiho.cn.tally.core.transactionCurrency
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CalendarField
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Privacy
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.SelfSelect
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 交易详情：查看各字段，编辑、收藏，或确认后删除（可撤销）。[txn] 在关闭动画期间保持上一笔。
 */
@Composable
fun DetailSheet(nav: Nav, visible: Boolean, txn: Transaction?) {
    // This scope is also where the undo action's restoreTransaction is launched.
    val scope = rememberCoroutineScope()
    // Holds the id waiting to be deleted; null means no delete is pending.
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // The stored row wins, so a favourite toggled here shows at once.
    val current = txn?.let { t -> Store.transactions.firstOrNull { it.id == t.id } ?: t }
    // Setting an id starts the effect; resetting to null restarts it, and it then returns at once.
    LaunchedEffect(pendingDelete.value) {
        val id = pendingDelete.value ?: return@LaunchedEffect
        // Cleared only after the delete: clearing it first restarts this effect and cancels the write.
        val result = Store.deleteTransaction(id)
        pendingDelete.value = null
        when (result) {
            is Mutation.Failed -> nav.say(result.message, ToastTone.DANGER)
            else -> {
                // The sheet closes only on success; on failure it stays open and shows the error.
                nav.detail = null
                nav.say(
                    "已删除", ToastTone.SUCCESS,
                    action = { scope.launch { Store.restoreTransaction(id) } }, actionLabel = "撤销",
                )
            }
        }
    }
    // Dismissing the sheet clears nav.detail, which is also how every action here closes it.
    Sheet(visible, "交易详情", { nav.detail = null }) {
        // With no transaction the sheet frame renders with an empty body.
        if (current == null) return@Sheet
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                TypeBadgeContent(current)()
                if (current.favorite) Text("★", color = s.warning, fontSize = Type.sm)
            }
            // The currency comes from the transaction's accounts, falling back to the default
            // currency; only income is drawn in the positive color.
            Text(
                Privacy.amount(current.amount_minor, transactionCurrency(current, Store.accounts, Store.settings.default_currency)),
                color = if (current.type == "income") s.positive else s.ink,
                fontSize = Type.h1, fontWeight = FontWeight.W600,
            )
            Rule()
            // The category line appears only when a category is set, which two-account types never
            // have.
            if (current.category_id != null) DetailLine("分类") { CategoryPathContent(current)() }
            DetailLine("账户", transactionAccountLabel(current, Store.accounts))
            DetailLine("时间") { OccurredAtContent(current)() }
            if (current.merchant.isNotBlank()) DetailLine("商户", current.merchant)
            DetailLine("备注") { VisibleNoteContent(current)() }
            if (current.tag_ids.isNotEmpty()) DetailLine("标签") { TagsContent(current, Store.tags)() }
            // The period count line is followed directly by the settle section for the same plan.
            current.installment?.let { DetailLine("分期", "共 ${it.periods.size} 期"); InstallmentSettleSection(current, it, nav) }
            if (current.type == "adjust") DetailSheetFixedContent.calibrationNote()
            if (isTwoAccountType(current.type)) TransferHintContent(current)()
            Rule()
            DetailLine("创建于") { CreatedAtContent(current)() }
            DetailLine("更新于") { UpdatedAtContent(current)() }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // The detail is cleared before the editor opens, so the two sheets are not shown
                // together.
                Button("编辑", { nav.detail = null; nav.openEdit(current) }, Modifier.weight(1f), height = 40.dp)
                Button(
                    if (current.favorite) "取消收藏" else "收藏",
                    FavoriteToggleAction(scope, current, nav), tone = BtnTone.GHOST, height = 40.dp,
                )
                Button("删除", DeleteTransactionAction(nav, current, pendingDelete), tone = BtnTone.DANGER, height = 40.dp)
            }
        }
    }
}

/**
 * The string overload wraps the text in ValueText and reuses the slot layout.
 */
@Composable
private fun DetailLine(label: String, value: String) = DetailLine(label) { ValueText(value) }

@Composable
private fun DetailLine(label: String, value: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.padding(end = Space.s3), color = s.inkTertiary, fontSize = Type.sm)
        // The value box takes the width left after the label and its end padding.
        Box(Modifier.weight(1f)) { value() }
    }
}

/** 分期消费的逐期还款：选付款账户，还下一期；把一期再分几期；按剩余待还校准账户余额。 */
@Composable
private fun InstallmentSettleSection(target: Transaction, plan: InstallmentPlan, nav: Nav) {
    val scope = rememberCoroutineScope()
    // The debt account is the transaction's own account; if it no longer exists, the whole
    // section, progress included, draws nothing.
    val debt = Store.accounts.firstOrNull { it.id == target.account_id } ?: return
    // Only accounts in the debt's currency are offered as sources.
    val sources = repaymentSourceAccounts(Store.accounts, debt.currency)
    // Keyed on target.id, so opening another transaction re-picks the first source; the other
    // states here are not keyed this way.
    val sourceId = remember(target.id) { mutableStateOf(sources.firstOrNull()?.id) }
    val settleBusy = remember { mutableStateOf(false) }
    val settleIndex = remember { mutableStateOf<Int?>(null) }
    val settleError = remember { mutableStateOf("") }
    val resplitIndex = remember { mutableStateOf<Int?>(null) }
    val resplitBusy = remember { mutableStateOf(false) }
    val resplitError = remember { mutableStateOf("") }
    val resplitCount = remember { mutableStateOf(PERIOD_CHOICES.first()) }
    val firstDueAt = remember { mutableStateOf(0L) }
    val planCalibrating = remember { mutableStateOf(false) }
    // Recomputed after every store write because dataVersion is the key.
    val repaymentIds = remember(Store.dataVersion) { liveRepaymentIds(Store.transactions) }
    val deduction = remember(Store.dataVersion, target.id) { installmentDeductionFor(Store.transactions, Store.accounts, target.id) }
    DetailLine("进度", "已还 ${plan.paidCount(repaymentIds, deduction)} / ${plan.periods.size} 期")
    // When every period is paid, only the progress line is drawn.
    val next = plan.nextUnpaid(repaymentIds, deduction) ?: return
    SelfSelect(
        sources.map { it.name }, sources.indexOfFirst { it.id == sourceId.value }, SelectSettleSource(sources, sourceId),
        label = "付款账户", placeholder = "选择从哪个账户还",
    )
    // The label shows the amount still due for that period after the deduction.
    Button(
        "还这一期（第 ${next.index} 期 ${Privacy.amount(deduction.dueMinor(next), debt.currency)}）",
        ConfirmSettleSource({ from ->
            settleBusy.value = true
            settleIndex.value = next.index
            settleError.value = ""
            scope.launch { SettleInstallmentAction(target, next, from, nav, settleBusy, settleIndex, settleError)() }
        }, sourceId),
        Modifier.fillMaxWidth(), tone = BtnTone.GHOST, height = 40.dp,
        enabled = !settleBusy.value && sourceId.value != null, busy = settleBusy.value,
    )
    if (settleError.value.isNotEmpty()) Text(settleError.value, color = s.expense, fontSize = Type.sm)
    // Opening the form targets the next unpaid period and seeds the first due date from that
    // period's due_at.
    Button(
        "再分期（第 ${next.index} 期）",
        { resplitIndex.value = next.index; resplitError.value = ""; firstDueAt.value = next.due_at },
        Modifier.fillMaxWidth(), tone = BtnTone.GHOST, height = 40.dp, enabled = !resplitBusy.value,
    )
    // The form shows only while an index is set, and draws nothing if that period is no longer in
    // the plan.
    resplitIndex.value?.let { index ->
        val period = plan.periods.firstOrNull { it.index == index } ?: return@let
        Text("第 $index 期再分几期", color = s.ink, fontSize = Type.sm, fontWeight = FontWeight.W500)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            PERIOD_CHOICES.forEach { n -> Chip("$n 期", resplitCount.value == n, SetResplitCount(n, resplitCount)) }
        }
        CalendarField("首期还款日", firstDueAt.value, SetFirstDueAt(firstDueAt))
        Button(
            "确认再分期",
            ConfirmResplit({ count, dueAt, _ ->
                resplitBusy.value = true
                resplitError.value = ""
                // The third callback argument is ignored.
                scope.launch { ResplitAction(target, period, count, dueAt, 0L, nav, resplitBusy, resplitIndex, resplitError)() }
            }, resplitCount, firstDueAt),
            Modifier.fillMaxWidth(), height = 40.dp, enabled = !resplitBusy.value, busy = resplitBusy.value,
        )
    }
    if (resplitError.value.isNotEmpty()) Text(resplitError.value, color = s.expense, fontSize = Type.sm)
    // The calibration target is the plan's unpaid total, using the same repayment ids and
    // deduction as the progress line.
    Button(
        "按分期待还校准",
        PlanCalibrateAction(debt, scope, plan.unpaidTotal(repaymentIds, deduction), nav, planCalibrating),
        Modifier.fillMaxWidth(), tone = BtnTone.GHOST, height = 40.dp,
        enabled = !planCalibrating.value, busy = planCalibrating.value,
    )
}

/** 确认删除：交给详情页去删，弹窗先关。 */
internal class ConfirmDeleteTransaction(
    private val nav: Nav,
    private val current: Transaction,
    private val pendingDelete: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The modal closes first; the id then triggers the delete effect in DetailSheet.
        nav.modal = null
        pendingDelete.value = current.id
    }
}

/** 取消删除：只关弹窗。 */
internal class DismissDeleteModal(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted and pendingDelete is left untouched.
        nav.modal = null
    }
}

/** 详情里的一段值文字。 */
@Composable
internal fun ValueText(text: String) {
    // Shared value style for the plain-string DetailLine and the calibration note.
    Text(text, color = s.ink, fontSize = Type.sm)
}
