/*
 * Builds and edits installment plans for expenses on liability accounts. It makes equal plans,
 * changes period amounts, splits one period into new ones and guards paid periods against edits. A
 * period counts as paid when its linked repayment is still live, or when repayments whose request
 * ids name that period cover it; installmentDeductionFor gathers those per purchase. Plans
 * round-trip through JSON, and optional fields are omitted when null.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONArray
import org.json.JSONObject

/** 仍有效的还款流水 id；分期的某期是否已还以此为准。 */
fun liveRepaymentIds(transactions: List<Transaction>): Set<String> =
    transactions.filter { it.live && it.type == TXN_REPAYMENT }.map { it.id }.toSet()

/** 一期已还：关联的还款仍有效，或已抵扣到剩余为 0。 */
fun periodPaid(period: InstallmentPeriod, liveRepaymentIds: Set<String>, deduction: PeriodDeduction): Boolean =
    (period.repayment_id != null && period.repayment_id in liveRepaymentIds) || deduction.settled(period)

/** 该消费各期已还的金额：请求号为 inst-<消费 id>-<期数>-<n>、还进其负债账户的有效还款之和。 */
fun installmentDeductionFor(
    transactions: List<Transaction>,
    accounts: List<Account>,
    purchaseId: String?,
): PeriodDeduction {
    // A null or unknown purchase id, or a purchase whose account is missing, gives no deduction.
    val purchase = transactions.firstOrNull { it.id == purchaseId } ?: return PeriodDeduction.None
    val debt = accounts.firstOrNull { it.id == purchase.account_id } ?: return PeriodDeduction.None
    // The id is escaped so its characters match literally. For purchase p1, the request id
    // inst-p1-2-1 counts toward period 2.
    val request = Regex("""^inst-${Regex.escape(purchase.id)}-(\d+)-\d+$""")
    val byIndex = mutableMapOf<Int, Long>()
    for (txn in transactions) {
        if (!txn.live || txn.type != TXN_REPAYMENT || txn.to_account_id != debt.id) continue
        val index = request.matchEntire(txn.request_id.orEmpty())?.groupValues?.get(1)?.toIntOrNull() ?: continue
        // Several repayments for the same period add up.
        byIndex[index] = Money.add(byIndex[index] ?: 0L, txn.amount_minor)
    }
    return if (byIndex.isEmpty()) PeriodDeduction.None else PeriodDeduction(byIndex)
}

/** 各期关联的还款 id。 */
fun installmentSettlementIds(txn: Transaction): Set<String> =
    txn.installment?.periods?.mapNotNull { it.repayment_id }?.toSet().orEmpty()

/** 只有在用负债账户上的支出才能分期。 */
fun installmentAllowed(txn: Transaction, accounts: List<Account>): Boolean =
    txn.type == "expense" &&
        accounts.any { it.id == txn.account_id && it.archived_at == null && it.role == AccountRole.LIABILITY }

/** 一期支出的入账日：计划记下的入账日，否则消费日起每期顺延一个月。 */
fun installmentRecognitionAt(occurredAt: Long, period: InstallmentPeriod): Long =
    period.recognition_at ?: addMonthsClamped(occurredAt, period.index - 1)

/** 分期计划的问题列表，没有问题时为空。 */
fun validateInstallmentPlan(plan: InstallmentPlan): List<String> {
    val e = mutableListOf<String>()
    if (plan.periods.size !in 1..240) e += "期数应在 1 到 240 之间"
    // Indices must read 1, 2, …, n in list order, so [1, 3] and [2, 1] are both rejected.
    if (plan.periods.map { it.index } != (1..plan.periods.size).toList()) e += "分期的期数编号不连续"
    if (plan.periods.any { !Money.isMinorAmount(it.amount_minor) || it.amount_minor < 0L }) e += "每期金额不合法"
    // The total is checked only when there is at least one period, because an empty list is
    // already reported above.
    if (plan.periods.isNotEmpty() && plan.total_minor <= 0L) e += "分期总额必须大于 0"
    return e
}

/** 本金加手续费按 n 期平均分摊，除不尽的零头计入第 1 期；每期还款日从 firstDue 起逐月顺延。 */
fun buildEqualInstallmentPlan(principalMinor: Long, feeMinor: Long, n: Int, firstDue: Long, now: Long): InstallmentPlan {
    require(n in 1..240) { "期数应在 1 到 240 之间" }
    require(principalMinor > 0L && feeMinor >= 0L) { "分期金额不合法" }
    val total = Money.add(principalMinor, feeMinor)
    // Integer division leaves the remainder to period 1. A total of 1000 over 3 periods gives 334,
    // 333 and 333.
    val each = total / n
    val periods = (1..n).map { i ->
        InstallmentPeriod(i, addMonthsClamped(firstDue, i - 1), if (i == 1) total - each * (n - 1) else each)
    }
    return InstallmentPlan(periods, now, now)
}

/** 改第 index 期的金额（0 视为已还）。 */
fun replaceInstallmentAmount(plan: InstallmentPlan, index: Int, amountMinor: Long, now: Long): InstallmentPlan =
    applyInstallmentBatch(plan, index, index, amountMinor, now)

/** 把第 from–to 期的金额都改成 amountMinor。 */
fun applyInstallmentBatch(plan: InstallmentPlan, from: Int, to: Int, amountMinor: Long, now: Long): InstallmentPlan {
    require(amountMinor >= 0L && Money.isMinorAmount(amountMinor)) { "每期金额不合法" }
    // This fails when no period lies in from..to, which includes the case where from is greater
    // than to.
    require(plan.periods.any { it.index in from..to }) { "找不到这一期" }
    return plan.copy(
        periods = plan.periods.map { if (it.index in from..to) it.copy(amount_minor = amountMinor) else it },
        updated_at = now,
    )
}

/** 给第 index 期记上还款。 */
fun markInstallmentPeriodPaid(plan: InstallmentPlan, index: Int, repaymentId: String, now: Long): InstallmentPlan =
    plan.copy(
        periods = plan.periods.map { if (it.index == index) it.copy(paid_at = now, repayment_id = repaymentId) else it },
        updated_at = now,
    )

/** 已有有效还款的期不能删、不能改金额和还款日；没有冲突时返回 null。 */
fun installmentPaidEditError(old: InstallmentPlan?, next: InstallmentPlan?, liveRepaymentIds: Set<String>): String? {
    // Only live repayments count here, so periods settled by deduction alone may still be edited.
    val paid = old?.periods.orEmpty().filter { it.repayment_id != null && it.repayment_id in liveRepaymentIds }
    if (paid.isEmpty()) return null
    if (next == null) return "已有还过的期，不能取消分期"
    val byIndex = next.periods.associateBy { it.index }
    // A paid period counts as changed if it is gone or its amount or due date differs. Other
    // fields may change freely.
    val changed = paid.filter { p -> byIndex[p.index].let { it == null || it.amount_minor != p.amount_minor || it.due_at != p.due_at } }
    // Every conflicting index is listed, for example 第 1、2 期.
    return if (changed.isEmpty()) null else "第 ${changed.joinToString("、") { it.index.toString() }} 期已经还过，不能改动"
}

/**
 * 再分期：第 periodIndex 期未还的部分加手续费摊成 newPeriodCount 期，接在计划末尾；
 * 原期只留已还的部分，新期沿用原期的入账日。
 */
fun buildResplitPlan(
    plan: InstallmentPlan,
    periodIndex: Int,
    asOf: Long,
    originalRemainingMinor: Long,
    feeMinor: Long,
    newPeriodCount: Int,
    firstDueAt: Long,
): InstallmentPlan {
    val original = plan.periods.firstOrNull { it.index == periodIndex }
    require(original != null) { "找不到这一期" }
    require(originalRemainingMinor > 0L && originalRemainingMinor <= original.amount_minor) { "这一期没有待还金额" }
    // Only the new periods from this spread are used; its own timestamps are discarded.
    val spread = buildEqualInstallmentPlan(originalRemainingMinor, feeMinor, newPeriodCount, firstDueAt, plan.updated_at)
    // The original period's stored recognition date wins. Without one, the date is derived from
    // asOf and the period index.
    val recognition = installmentRecognitionAt(asOf, original)
    val added = spread.periods.map {
        // New periods are numbered after the last existing one. A 6-period plan with 3 new periods
        // gains periods 7, 8 and 9, each pointing back at periodIndex.
        it.copy(index = plan.periods.size + it.index, resplit_from = periodIndex, recognition_at = recognition)
    }
    val kept = plan.periods.map {
        // The original period keeps only the part already paid. An amount of 500 with 300
        // remaining leaves 200.
        if (it.index == periodIndex) it.copy(amount_minor = it.amount_minor - originalRemainingMinor, recognition_at = recognition) else it
    }
    return plan.copy(periods = kept + added, updated_at = System.currentTimeMillis())
}

/** 分期计划的 JSON；可选字段仅在有值时写入。 */
fun installmentToJson(plan: InstallmentPlan): JSONObject = JSONObject().apply {
    put("periods", JSONArray(plan.periods.map { p ->
        JSONObject().apply {
            put("index", p.index); put("due_at", p.due_at); put("amount_minor", p.amount_minor)
            p.paid_at?.let { put("paid_at", it) }
            p.repayment_id?.let { put("repayment_id", it) }
            p.resplit_from?.let { put("resplit_from", it) }
            p.recognition_at?.let { put("recognition_at", it) }
        }
    }))
    put("created_at", plan.created_at); put("updated_at", plan.updated_at)
}

fun installmentFromJson(raw: JSONObject?): InstallmentPlan? {
    // Without a periods array the result is null, meaning there is no plan.
    val arr = raw?.optJSONArray("periods") ?: return null
    val periods = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // getInt and getLong throw JSONException for missing required keys. Optional keys read as
        // null whether they are absent or hold JSON null.
        InstallmentPeriod(
            index = o.getInt("index"),
            due_at = o.getLong("due_at"),
            amount_minor = o.getLong("amount_minor"),
            paid_at = if (o.has("paid_at") && !o.isNull("paid_at")) o.getLong("paid_at") else null,
            repayment_id = if (o.has("repayment_id") && !o.isNull("repayment_id")) o.getString("repayment_id") else null,
            resplit_from = if (o.has("resplit_from") && !o.isNull("resplit_from")) o.getInt("resplit_from") else null,
            recognition_at = if (o.has("recognition_at") && !o.isNull("recognition_at")) o.getLong("recognition_at") else null,
        )
    }
    // Missing timestamps default to 0.
    return InstallmentPlan(periods, raw.optLong("created_at", 0L), raw.optLong("updated_at", 0L))
}
