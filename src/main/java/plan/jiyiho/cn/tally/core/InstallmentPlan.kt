package plan.jiyiho.cn.tally.core

/**
 * A recorded installment plan over one purchase. The plan is just the period
 * schedule captured at creation plus its timestamps. Whether a period is paid is
 * not stored here: it is decided from the set of repayment ids still live.
 *
 * Every derived fact (paid count, next due, total, fee, monthly commitment)
 * therefore reruns as a pure function that takes the set of live repayment ids,
 * rather than reading any cached status.
 */
data class InstallmentPlan(
    /** The periods in schedule order. */
    val periods: List<InstallmentPeriod>,
    val created_at: Long,
    val updated_at: Long,
) {
    /** Sum of every period's amount. */
    val total_minor: Long
        get() = periods.fold(0L) { acc, p -> Money.add(acc, p.amount_minor) }

    /** Fee is derived, never entered: total originated minus the purchase principal. */
    fun feeOf(principalMinor: Long): Long = total_minor - principalMinor

    /** Periods marked paid right now, read off `liveRepaymentIds`. */
    fun paidCount(liveRepaymentIds: Set<String>, deduction: PeriodDeduction): Int =
        periods.count { periodPaid(it, liveRepaymentIds, deduction) }

    /** Sum still due for the unpaid periods whose due date falls in `range`. */
    fun dueBetween(range: TimeRange, liveRepaymentIds: Set<String>, deduction: PeriodDeduction): Long =
        periods.filter { inRange(it.due_at, range) && !periodPaid(it, liveRepaymentIds, deduction) }
            .fold(0L) { acc, p -> Money.add(acc, deduction.dueMinor(p)) }

    /** Unpaid balance across the whole plan. */
    fun unpaidTotal(liveRepaymentIds: Set<String>, deduction: PeriodDeduction): Long =
        periods.filter { !periodPaid(it, liveRepaymentIds, deduction) }
            .fold(0L) { acc, p -> Money.add(acc, deduction.dueMinor(p)) }

    /** The next period still owed, in schedule order — null once fully repaid. */
    fun nextUnpaid(liveRepaymentIds: Set<String>, deduction: PeriodDeduction): InstallmentPeriod? =
        periods.firstOrNull { !periodPaid(it, liveRepaymentIds, deduction) }

    /**
     * The period(s) due inside [range] that are still owed, in schedule order.
     * Each is returned as a copy carrying its remaining due amount.
     */
    fun duePeriods(
        range: TimeRange,
        liveRepaymentIds: Set<String>,
        deduction: PeriodDeduction,
    ): List<InstallmentPeriod> =
        periods.filter { inRange(it.due_at, range) && !periodPaid(it, liveRepaymentIds, deduction) }
            .map { it.copy(amount_minor = deduction.dueMinor(it)) }
}
