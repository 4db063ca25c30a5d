/*
 * Renders a sheet that splits a purchase's principal into installment periods, lets the user
 * spread it evenly by count, fee and first due date, then adjust single periods or ranges, and
 * hands the finished plan to a save callback. Each editable value lives in a remembered
 * MutableState, and the holders themselves, not just their values, are passed to action objects
 * and to the top-level applySingle, applyBatch and save functions so those can write plan, error
 * and notice directly. Opening the sheet resets every input from the initial plan. Once a
 * generation input is touched, a keyed effect rebuilds the plan on each change. Periods whose
 * repayment id is in the store's live set count as repaid; a repaid period in the initial plan
 * locks generation, and repaid periods refuse amount edits.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.tally.core.InstallmentPeriod
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.addMonthsClamped
import plan.jiyiho.cn.tally.core.applyInstallmentBatch
import plan.jiyiho.cn.tally.core.buildEqualInstallmentPlan
import plan.jiyiho.cn.tally.core.formatDateFull
import plan.jiyiho.cn.tally.core.installmentDeductionFor
import plan.jiyiho.cn.tally.core.liveRepaymentIds
import plan.jiyiho.cn.tally.core.periodPaid
import plan.jiyiho.cn.tally.core.replaceInstallmentAmount
import plan.jiyiho.cn.tally.core.validateInstallmentPlan
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CalendarField
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Input
import plan.jiyiho.cn.tally.ui.Segmented
import plan.jiyiho.cn.tally.ui.Sheet
import plan.jiyiho.cn.tally.ui.TallyIcon
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.pressable
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Radius
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Preset counts shown as chips; a chip is selected only when the count text equals the number's
 * string form exactly, and any other value from 1 to 240 can still be typed.
 */
internal val PERIOD_CHOICES = listOf(3, 6, 9, 12, 18, 24, 36, 48)
/**
 * Preset per-period rates in percent, kept as strings because rateRaw is compared to them as text,
 * so typing 0.60 selects no chip even though it parses to the same rate as 0.6.
 */
private val RATE_CHOICES = listOf("0.6", "0.7", "0.75")

/**
 * principalMinor is the purchase amount in minor units; initial is the plan being edited, or null
 * for a new one, which also picks the title; purchaseId feeds the deduction lookup used by the
 * paid checks.
 */
@Composable
fun InstallmentSheet(
    visible: Boolean,
    principalMinor: Long,
    currency: String,
    purchaseAt: Long,
    initial: InstallmentPlan?,
    purchaseId: String? = null,
    onDismiss: () -> Unit,
    onSave: (InstallmentPlan) -> Unit,
) {
    val scheme = s
    // Read anew on each recomposition and passed to every plan builder and edit made during it.
    val now = System.currentTimeMillis()

    // Each holder is kept as a named MutableState besides its delegated var because the action
    // objects and helper functions below take the holder itself and write through it.
    val planState = remember { mutableStateOf<InstallmentPlan?>(null) }
    var plan by planState
    val countRawState = remember { mutableStateOf("12") }
    var countRaw by countRawState
    // purchaseAt is only a placeholder until the open effect replaces it with the initial plan's
    // first due date or one month after purchase.
    val firstDueState = remember { mutableStateOf(purchaseAt) }
    var firstDue by firstDueState

    // One of none, total or rate; feeFromInputs treats any value other than none and total as
    // rate.
    val feeModeState = remember { mutableStateOf("none") }
    var feeMode by feeModeState
    val feeRawState = remember { mutableStateOf("") }
    var feeRaw by feeRawState
    val rateRawState = remember { mutableStateOf("") }
    var rateRaw by rateRawState
    // Stays false after opening so a loaded or default plan is not overwritten until the user
    // changes a generation input.
    val touchedState = remember { mutableStateOf(false) }
    var generationTouched by touchedState

    // True when the initial plan already has a repaid period; it hides the count, fee and
    // first-due controls and stops automatic rebuilds.
    var locked by remember { mutableStateOf(false) }

    val singleIndexRawState = remember { mutableStateOf("") }
    var singleIndexRaw by singleIndexRawState
    val singleAmountRawState = remember { mutableStateOf("") }
    var singleAmountRaw by singleAmountRawState
    val batchFromRawState = remember { mutableStateOf("") }
    var batchFromRaw by batchFromRawState
    val batchToRawState = remember { mutableStateOf("") }
    var batchToRaw by batchToRawState
    val batchAmountRawState = remember { mutableStateOf("") }
    var batchAmountRaw by batchAmountRawState

    // rebuild and the edit functions clear these at their start, so they reflect the latest
    // action.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState

    // Recomputed only when Store.dataVersion changes; this set decides what counts as repaid
    // across the sheet, including the locked flag and the refusals in applySingle and applyBatch.
    val repaymentIds = remember(Store.dataVersion) { liveRepaymentIds(Store.transactions) }
    // Also keyed on purchaseId; passed with repaymentIds to paidCount and periodPaid, which decide
    // the paid state shown in the summary and rows.
    val deduction = remember(Store.dataVersion, purchaseId) {
        installmentDeductionFor(Store.transactions, Store.accounts, purchaseId)
    }

    // Does a period have a live repayment?
    fun hasLiveRepayment(period: InstallmentPeriod): Boolean =
        period.repayment_id != null && period.repayment_id in repaymentIds

    // Yields minor units only for an Ok parse result; any other result becomes null, which callers
    // turn into an error message.
    fun parsedMinor(raw: String): Long? =
        (Money.parseNonNegative(raw, currency) as? Money.Parsed.Ok)?.minor

    // Fee in minor units from the current fee mode; null (with error set) when the input is invalid.
    fun feeFromInputs(): Long? {
        // Fee-free mode always succeeds with a zero fee.
        if (feeMode == "none") return 0L
        if (feeMode == "total") {
            val value = parsedMinor(feeRaw)
            // A blank or malformed amount parses to null and falls through to the error below.
            if (value != null && value >= 0L) return value
            error = "请填写正确的手续费金额"
            return null
        }
        val rate = rateRaw.toBigDecimalOrNull()
        // Rate is a percent per period, accepted from 0 to 100 inclusive.
        if (rate != null && rate >= BigDecimal.ZERO && rate <= BigDecimal(100)) {
            return try {
                // Per-period fee is principal × rate / 100, kept exact in BigDecimal; for 120000
                // minor at 0.6 this is 720.
                val perPeriod = BigDecimal.valueOf(principalMinor).multiply(rate).divide(BigDecimal(100))
                // Prefers the typed count, falling back to the current plan's size and then to 1
                // when the text is not a number.
                val periods = countRaw.toIntOrNull() ?: plan?.periods?.size ?: 1
                // Rounds once, after multiplying by the count, half up to whole minor units: 720 ×
                // 12 gives 8640, while 12345 at 0.75 gives 92.5875 × 12 = 1111.05, rounded to
                // 1111; longValueExact throws when the result exceeds Long, handled by the catch
                // below.
                perPeriod.multiply(BigDecimal(periods)).setScale(0, RoundingMode.HALF_UP).longValueExact()
            } catch (e: ArithmeticException) {
                error = "手续费金额超出可计算范围"
                null
            }
        }
        // Reached for an unparsable rate, including a blank field, or one outside 0 to 100.
        error = "每期费率应在 0 到 100 之间"
        return null
    }

    // Checks count, then fee, then principal, stopping at the first failure with error set and the
    // previous plan kept; on success the whole plan is replaced by an even spread, which discards
    // any manual edits made before.
    fun rebuild() {
        error = null
        val n = countRaw.toIntOrNull()
        if (n == null || n !in 1..240) {
            error = "期数应在 1 到 240 之间"
            return
        }
        // feeFromInputs has already set the error when it returns null.
        val feeMinor = feeFromInputs() ?: return
        if (principalMinor <= 0L) {
            error = "请先填写这笔支出的金额"
            return
        }
        val next = try {
            // A rejection by the builder surfaces its own message when it has one, else a generic
            // text.
            buildEqualInstallmentPlan(principalMinor, feeMinor, n, firstDue, now)
        } catch (e: IllegalArgumentException) {
            error = e.message ?: "分期金额不合法"
            return
        }
        plan = next
        notice = "已按 $n 期重新平均分摊"
        // Single-edit fields are cleared because their index and amount may no longer match the
        // new periods; batch fields are left as typed.
        singleIndexRaw = ""
        singleAmountRaw = ""
    }

    // Keyed on visible and acting only on opening, so each time the sheet opens every input is
    // reset from the current arguments.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // Decided from the initial plan only, not from edits made in this session.
        locked = initial?.periods?.any { hasLiveRepayment(it) } == true
        countRaw = (initial?.periods?.size ?: 12).toString()
        // Assigned before plan below because the default plan reads firstDue, and the delegated
        // var returns the value just written.
        firstDue = initial?.periods?.firstOrNull()?.due_at ?: addMonthsClamped(purchaseAt, 1)
        feeMode = "none"
        feeRaw = ""
        rateRaw = ""
        generationTouched = false
        singleIndexRaw = ""
        singleAmountRaw = ""
        batchFromRaw = ""
        batchToRaw = ""
        batchAmountRaw = ""
        error = null
        notice = null
        // An existing plan is kept as given; otherwise a fee-free 12-period plan is built when a
        // principal exists, else plan stays null and the save button stays disabled.
        plan = initial ?: if (principalMinor > 0L) buildEqualInstallmentPlan(principalMinor, 0L, 12, firstDue, now) else null
    }

    // Once the user has touched the generation inputs, re-spread the plan on every change.
    LaunchedEffect(visible, generationTouched, locked, countRaw, feeMode, feeRaw, rateRaw, firstDue) {
        // Skipped while locked so repaid periods are never re-spread, and skipped until touched so
        // opening does not overwrite a loaded plan.
        if (visible && !locked && generationTouched) {
            rebuild()
        }
    }

    // --- Derived display state ---
    val current = plan
    // Total and difference fall back to zero when no plan exists.
    val total = current?.total_minor ?: 0L
    // Positive with a fee or raised amounts, negative after amounts are lowered, such as a period
    // set to 0.
    val fee = if (current != null) current.total_minor - principalMinor else 0L

    val title = if (initial == null) "设置分期" else "编辑分期"

    Sheet(visible = visible, title = title, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s4)) {
            // Summary
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.tab))
                    .background(scheme.surface)
                    .border(1.dp, scheme.border, RoundedCornerShape(Radius.tab))
                    .padding(Space.s3),
                verticalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                SummaryLine("本金", Money.format(principalMinor, currency), scheme.ink)
                SummaryLine("各期合计", Money.format(total, currency), scheme.ink)
                // A difference of 8640 minor shows as 比本金多 followed by Money.format of 8640; a
                // shortfall is formatted from its absolute value.
                val diffText = when {
                    fee > 0L -> "比本金多 ${Money.format(fee, currency)}"
                    fee < 0L -> "比本金少 ${Money.format(-fee, currency)}"
                    else -> "一致"
                }
                // Only a shortfall gets the warning color in the summary.
                SummaryLine("与本金差额", diffText, if (fee < 0L) scheme.warning else scheme.inkSecondary)
                if (current != null) {
                    // The count comes from the plan's paidCount using the same repayment and
                    // deduction inputs as each period row.
                    val paidCount = current.paidCount(repaymentIds, deduction)
                    SummaryLine(
                        "进度",
                        if (paidCount == 0) "共 ${current.periods.size} 期，都还没还" else "已还 $paidCount / ${current.periods.size} 期",
                        scheme.inkSecondary,
                    )
                }
            }

            // When locked, every generation control is replaced by this notice and only manual
            // adjustments stay available.
            if (locked) {
                Text(
                    "已有期数还过款，期数、首期日与手续费不能再改；只能调整未还期的金额。",
                    color = scheme.inkSecondary,
                    fontSize = Type.sm,
                    lineHeight = (Type.sm.value * 1.5f).sp,
                )
            } else {
                // Period count
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Text("分几期", color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W500)
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    ) {
                        // Selection compares text, so a custom count like 10 leaves every chip
                        // unselected.
                        PERIOD_CHOICES.forEach { p ->
                            Chip(
                                "$p 期",
                                selected = countRaw == p.toString(),
                                onClick = CountChoiceAction(p, countRawState, touchedState),
                            )
                        }
                    }
                    // Free entry for counts outside the presets; the 1 to 240 range is enforced in
                    // rebuild, not while typing.
                    Input(
                        value = countRaw,
                        onValueChange = CountTextChange(countRawState, touchedState),
                        label = "自定义期数",
                        suffix = "期",
                        keyboardType = KeyboardType.Number,
                    )
                    Text("可以填 1 到 240 之间的任意期数。", color = scheme.inkTertiary, fontSize = Type.xs)
                }

                // Fee mode
                Segmented(
                    options = listOf("无手续费", "总手续费", "每期费率"),
                    index = when (feeMode) {
                        "total" -> 1
                        "rate" -> 2
                        else -> 0
                    },
                    onChange = FeeModeSelect(feeModeState, touchedState),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only the input for the active mode is shown; hidden fields keep their text until
                // the next opening resets them.
                if (feeMode == "total") {
                    Field(
                        label = "总手续费",
                        hint = "手续费计入各期合计，也会记到负债账户上",
                    ) { FeeRawField(currency, feeRawState, touchedState)() }
                } else if (feeMode == "rate") {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        ) {
                            RATE_CHOICES.forEach { r ->
                                Chip(
                                    "$r% / 期",
                                    selected = rateRaw == r,
                                    onClick = RateChoiceAction(r, rateRawState, touchedState),
                                )
                            }
                        }
                        // The hint uses the current plan's size, which can differ from the typed
                        // count while a rebuild is failing.
                        Field(
                            label = "每期费率（%）",
                            hint = if (current != null) "按 本金 × 费率 × ${current.periods.size} 期 估算手续费" else null,
                        ) { RateField(rateRawState, touchedState)() }
                    }
                }

                // First due date
                CalendarField(
                    label = "首期还款日",
                    value = firstDue,
                    onValueChange = FirstDueChange(firstDueState, touchedState),
                )
            }
            // Difference warnings and the overwrite note are shown only while regeneration is
            // possible.
            if (!locked) {
                if (fee > 0L) {
                    Text(
                        "当前各期合计比本金多 ${Money.format(fee, currency)}，可能含手续费或手动调整。",
                        color = scheme.warning,
                        fontSize = Type.xs,
                        lineHeight = (Type.xs.value * 1.5f).sp,
                    )
                } else if (fee < 0L) {
                    Text(
                        "当前各期合计比本金少 ${Money.format(-fee, currency)}。",
                        color = scheme.warning,
                        fontSize = Type.xs,
                        lineHeight = (Type.xs.value * 1.5f).sp,
                    )
                }
                Text(
                    "改上面任何一项都会按当前手续费设置重新平均分摊；下面的手动调整会被覆盖。",
                    color = scheme.inkTertiary,
                    fontSize = Type.xs,
                    lineHeight = (Type.xs.value * 1.5f).sp,
                )
            }

            // Manual adjustments
            if (current != null) {
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Text("手动调整", color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W500)
                    // Single period edit row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button stays disabled until both fields are non-blank; applySingle
                        // does the real validation on click.
                        Input(value = singleIndexRaw, onValueChange = SingleIndexChange(singleIndexRawState), modifier = Modifier.weight(1f), label = "第几期", keyboardType = KeyboardType.Number)
                        Input(value = singleAmountRaw, onValueChange = SingleAmountChange(singleAmountRawState), modifier = Modifier.weight(1.5f), label = "每期金额", suffix = Money.symbol(currency), keyboardType = KeyboardType.Decimal)
                        Button(
                            "改这期",
                            onClick = SingleApplyAction(now, currency, planState, errorState, noticeState, singleIndexRawState, repaymentIds, singleAmountRawState),
                            tone = BtnTone.GHOST,
                            height = 44.dp,
                            enabled = !singleIndexRaw.isBlank() && !singleAmountRaw.isBlank(),
                        )
                    }
                    Spacer(Modifier.width(Space.s1))
                    Text("把某一期改成 0 就表示它已经还过；0 元期不计入账单与收支。", color = scheme.inkSecondary, fontSize = Type.xs)
                    Text("批量改一段（首尾都算）", color = scheme.inkSecondary, fontSize = Type.xs)
                    // Batch edit row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Batch fields are written by inline lambdas, while the single-edit fields
                        // go through action objects.
                        Input(value = batchFromRaw, onValueChange = { batchFromRaw = it }, modifier = Modifier.weight(1f), label = "从第几期", keyboardType = KeyboardType.Number)
                        Input(value = batchToRaw, onValueChange = { batchToRaw = it }, modifier = Modifier.weight(1f), label = "到第几期", keyboardType = KeyboardType.Number)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Input(value = batchAmountRaw, onValueChange = { batchAmountRaw = it }, modifier = Modifier.weight(1.5f), label = "每期金额，如 100", suffix = Money.symbol(currency), keyboardType = KeyboardType.Decimal)
                        Button(
                            "批量应用",
                            onClick = ApplyBatchAction(now, currency, planState, errorState, noticeState, batchFromRawState, batchToRawState, repaymentIds, batchAmountRawState),
                            tone = BtnTone.GHOST,
                            height = 44.dp,
                            enabled = !batchFromRaw.isBlank() && !batchToRaw.isBlank() && !batchAmountRaw.isBlank(),
                        )
                    }
                }
                // Period list
                Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("每一期", modifier = Modifier.weight(1f), color = scheme.ink, fontSize = Type.sm, fontWeight = FontWeight.W500)
                        Text("点一行可填入上面的「第几期」", color = scheme.inkTertiary, fontSize = Type.xs)
                    }
                    // Capped at 280 dp and scrolled, so a plan of up to 240 periods does not
                    // stretch the sheet.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 280.dp)
                            .clip(RoundedCornerShape(Radius.sm))
                            .border(1.dp, scheme.border, RoundedCornerShape(Radius.sm))
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // Each row's paid state comes from periodPaid, and its click action
                        // receives the period together with the single-edit holders.
                        current.periods.forEach { p ->
                            PeriodRow(
                                period = p,
                                currency = currency,
                                paid = periodPaid(p, repaymentIds, deduction),
                                onClick = PeriodFillAction(p, singleIndexRawState, singleAmountRawState),
                            )
                        }
                    }
                }
            }

            // Notice / error
            notice?.let { Text(it, color = scheme.positive, fontSize = Type.sm) }
            // notice and error are separate holders, so both lines can be visible at once.
            error?.let { Text(it, color = scheme.expense, fontSize = Type.sm, lineHeight = (Type.sm.value * 1.5f).sp) }

            // Explanation
            Text(
                "各期合计会一次记到负债账户上；账单与收支按每一期计入对应月份，本月只算当期。0 元的期数视为已还，不计入账单与收支。",
                color = scheme.inkTertiary,
                fontSize = Type.xs,
                lineHeight = (Type.xs.value * 1.5f).sp,
            )

            // Save button
            Button(
                label = "保存分期",
                onClick = InstallmentSaveAction(principalMinor, onSave, planState, errorState),
                modifier = Modifier.fillMaxWidth(),
                enabled = current != null,
            )
        }
    }
}

/**
 * The label takes the free width so the values line up at the right edge.
 */
@Composable
private fun SummaryLine(label: String, value: String, color: Color) {
    val scheme = s
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = scheme.inkSecondary, fontSize = Type.sm)
        Text(value, color = color, fontSize = Type.sm, fontWeight = FontWeight.W600)
    }
}

/**
 * A zero amount always reads as repaid in the status text, while colors and the check icon follow
 * paid alone.
 */
@Composable
private fun PeriodRow(
    period: InstallmentPeriod,
    currency: String,
    paid: Boolean,
    onClick: () -> Unit,
) {
    val scheme = s
    val zero = period.amount_minor == 0L
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick)
            .padding(horizontal = Space.s3, vertical = Space.s2),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Index badge
        Box(
            modifier = Modifier.width(28.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                "${period.index}",
                color = if (paid) scheme.inkTertiary else scheme.inkSecondary,
                fontSize = Type.xs,
                fontWeight = FontWeight.W600,
            )
        }
        // Date + status
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                formatDateFull(period.due_at),
                color = if (paid) scheme.inkTertiary else scheme.ink,
                fontSize = Type.sm,
            )
            Text(
                if (zero) "0 元 · 已还" else if (paid) "已还" else "待还",
                color = if (paid) scheme.positive else scheme.inkTertiary,
                fontSize = Type.xs,
            )
        }
        // Amount + check
        Text(
            Money.format(period.amount_minor, currency),
            color = if (paid) scheme.inkTertiary else scheme.ink,
            fontSize = Type.sm,
            fontWeight = FontWeight.W500,
        )
        if (paid) {
            TallyIcon("check", scheme.positive, size = 14.dp)
        }
    }
}

/** 改单独一期的金额;已还的期不能改。 */
internal fun applySingle(
    now: Long,
    currency: String,
    plan: MutableState<InstallmentPlan?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    singleIndexRaw: MutableState<String>,
    repaymentIds: Set<String>,
    singleAmountRaw: MutableState<String>,
) {
    // With no plan there is nothing to edit, and error and notice are left as they were.
    val current = plan.value ?: return
    error.value = null
    notice.value = null
    // Index is 1-based and trimmed; on a 12-period plan, 0 or 13 fails with a message naming 12.
    val index = singleIndexRaw.value.trim().toIntOrNull()
    if (index == null || index !in 1..current.periods.size) {
        error.value = "请填写 1 到 ${current.periods.size} 之间的期数"
        return
    }
    // Looks up the period by list position index - 1, so this matches period index only while
    // periods are stored in index order; a period with a live repayment is refused.
    if (current.periods[index - 1].let { it.repayment_id != null && it.repayment_id in repaymentIds }) {
        error.value = "第 $index 期已经还过，不能改金额"
        return
    }
    // Money.parseNonNegative decides which amount text is accepted; anything but an Ok result is
    // reported below.
    val amount = (Money.parseNonNegative(singleAmountRaw.value, currency) as? Money.Parsed.Ok)?.minor
    if (amount == null) {
        error.value = "请填写正确的每期金额"
        return
    }
    val next = try {
        // The plan state is assigned only after this call returns, so a thrown
        // IllegalArgumentException leaves the plan unchanged.
        replaceInstallmentAmount(current, index, amount, now)
    } catch (e: IllegalArgumentException) {
        error.value = e.message ?: "每期金额不合法"
        return
    }
    plan.value = next
    // Zero gets its own notice because a 0 period counts as repaid and is left out of bills and
    // income and expense.
    notice.value = if (amount == 0L) {
        "第 $index 期已改成 0，视为已还，不计入收支"
    } else {
        "已把第 $index 期改成 ${Money.format(amount, currency)}"
    }
}

/** 把一段期数都改成同一金额;范围里有已还的期就不改。 */
internal fun applyBatch(
    now: Long,
    currency: String,
    plan: MutableState<InstallmentPlan?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    batchFromRaw: MutableState<String>,
    batchToRaw: MutableState<String>,
    repaymentIds: Set<String>,
    batchAmountRaw: MutableState<String>,
) {
    // Same early return as applySingle when no plan exists.
    val current = plan.value ?: return
    error.value = null
    notice.value = null
    val from = batchFromRaw.value.trim().toIntOrNull()
    val to = batchToRaw.value.trim().toIntOrNull()
    // Range is inclusive and must satisfy 1 ≤ from ≤ to ≤ size; 5 to 3, or 3 to 13 on a 12-period
    // plan, is rejected.
    if (from == null || to == null || from < 1 || to < from || to > current.periods.size) {
        error.value = "请填写正确的期数范围（1 到 ${current.periods.size}）"
        return
    }
    // Matches on each period's index field, not list position, and gathers every repaid period in
    // range so the message lists them all: periods 4 and 6 repaid within 3 to 7 give 第 4、6 期.
    val paid = current.periods.filter { it.index in from..to && (it.repayment_id != null && it.repayment_id in repaymentIds) }
    if (paid.isNotEmpty()) {
        error.value = "第 ${paid.joinToString("、") { it.index.toString() }} 期已经还过，不能改金额"
        return
    }
    val amount = (Money.parseNonNegative(batchAmountRaw.value, currency) as? Money.Parsed.Ok)?.minor
    if (amount == null) {
        error.value = "请填写正确的每期金额"
        return
    }
    val next = try {
        // The plan state is assigned only after this call returns, so a thrown
        // IllegalArgumentException leaves every period unchanged.
        applyInstallmentBatch(current, from, to, amount, now)
    } catch (e: IllegalArgumentException) {
        error.value = e.message ?: "批量金额不合法"
        return
    }
    plan.value = next
    notice.value = if (amount == 0L) {
        "第 $from–$to 期都已改成 0，视为已还，不计入收支"
    } else {
        "已把第 $from–$to 期都改成 ${Money.format(amount, currency)}"
    }
}

/** 校验后把计划交给 [onSave]。 */
internal fun save(
    principalMinor: Long,
    onSave: (InstallmentPlan) -> Unit,
    plan: MutableState<InstallmentPlan?>,
    error: MutableState<String?>,
) {
    // Checks run in order: a plan exists, the principal is positive, then validateInstallmentPlan;
    // onSave is called only when all pass.
    val current = plan.value
    error.value = null
    if (current == null) {
        error.value = "还没有生成分期计划"
        return
    }
    // A plan can exist while the principal is zero, since an initial plan is kept as given on
    // opening.
    if (principalMinor <= 0L) {
        error.value = "请先填写这笔支出的金额"
        return
    }
    val problems = validateInstallmentPlan(current)
    if (problems.isNotEmpty()) {
        // Only the first problem is shown; after the user resolves it, the next save may report
        // another.
        error.value = problems.first()
        return
    }
    onSave(current)
}
