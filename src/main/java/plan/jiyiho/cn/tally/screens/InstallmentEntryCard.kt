/*
 * Draws an installment card in one of two states, chosen by whether plan is null: an empty state
 * that invites setup, or a summary of an existing plan with edit and cancel buttons. All state
 * comes from the caller. The card only reads its parameters and reports taps through onEdit and
 * onClear, so both callbacks must update plan or hasPaid for the card to change. Setup stays
 * disabled until a positive principal exists, and cancelling is blocked once any period has been
 * paid.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.formatDateFull
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.S
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Card in the entry sheet for an installment plan: shows the plan summary
 * and its setup, edit and clear actions.
 */
@Composable
internal fun InstallmentEntryCard(
    plan: InstallmentPlan?, account: Account, currency: String,
    principalMinor: Long?, firstDue: Long?, hasPaid: Boolean,
    onEdit: () -> Unit, onClear: () -> Unit,
) {
    val scheme = S
    // The clip and the border use the same rounded shape, so the background fill and the outline
    // share corners.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(Radius.tab))
            .background(scheme.surface)
            .border(1.dp, scheme.border, RoundedCornerShape(Radius.tab))
            .padding(Space.s3),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
            TallyIcon("calendar", scheme.violetDeep, size = 16.dp)
            Column(Modifier.weight(1f)) {
                Text("分期还款", color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W600)
                // Without a plan, the subtitle names the account the expense is recorded on. With
                // a plan, it shows the period count and the first due date, or a dash when
                // firstDue is null.
                Text(
                    if (plan == null) "可选 · 记在「${account.name}」上的支出"
                    else "共 ${plan.periods.size} 期 · 首期 ${firstDue?.let { formatDateFull(it) } ?: "—"}",
                    color = scheme.inkTertiary, fontSize = Type.xs,
                )
            }
        }
        if (plan == null) {
            // Explain what the plan will do, before the user opens the editor.
            Text(
                "设置后，本月账单只计入当期金额，账户负债按各期合计记一次；之后可在详情里逐期还款。",
                color = scheme.inkSecondary, fontSize = Type.xs, lineHeight = (Type.xs.value * 1.5f).sp,
            )
            // A null, zero or negative principal shows this hint, and the same condition disables
            // the setup button below.
            if (principalMinor == null || principalMinor <= 0L) {
                Text("先填写金额，再设置分期", color = scheme.inkTertiary, fontSize = Type.xs)
            }
            Button("设置分期", onClick = onEdit, tone = BtnTone.GHOST, height = 36.dp,
                enabled = principalMinor != null && principalMinor > 0)
        } else {
            // Reads plan.periods.first(), so a non-null plan must hold at least one period.
            Text(
                "每期首笔 ${Money.format(plan.periods.first().amount_minor, currency)} · 合计 ${Money.format(plan.total_minor, currency)}",
                color = scheme.inkSecondary, fontSize = Type.xs,
            )
            // Compare the plan total with the principal; a shortfall is shown
            // in the warning color.
            principalMinor?.let { principal ->
                val gap = plan.total_minor - principal
                // Example: total 10300 and principal 10000 give gap 300, read as 300 more. Total
                // 9800 gives gap -200, negated to 200 and shown as a shortfall in the warning
                // color.
                Text(
                    if (gap > 0) "各期合计比本金多 ${Money.format(gap, currency)}"
                    else if (gap < 0) "各期合计比本金少 ${Money.format(-gap, currency)}，请确认"
                    else "各期合计与本金一致",
                    color = if (gap < 0) scheme.warning else scheme.inkTertiary, fontSize = Type.xs,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2), verticalAlignment = Alignment.Top) {
                Button("编辑分期", onClick = onEdit, tone = BtnTone.GHOST, height = 36.dp)
                // When hasPaid is true, the label changes and the button is disabled, so onClear
                // cannot be triggered from here.
                Button(
                    if (hasPaid) "已还过，不能取消" else "取消分期",
                    onClick = onClear, tone = BtnTone.GHOST, height = 36.dp, enabled = !hasPaid,
                )
            }
        }
    }
}
