/*
 * Maps each installment period index to the amount already deducted, and derives each period's
 * remaining due and settled flag from that map. A period amount of 100 with 130 deducted gives a
 * due of 0, not −30.
 */
package plan.jiyiho.cn.tally.core

import kotlin.ranges.coerceAtLeast

/**
 * 分期期号 → 已扣减金额的映射。
 *
 * [of]/[dueMinor]/[settled] 统一给出"已抵扣/剩余应还/已结清"的取值。
 */
public data class PeriodDeduction(val byIndex: Map<Int, Long>) {
    /**
     * A period missing from the map counts as nothing deducted.
     */
    public fun of(period: InstallmentPeriod): Long = byIndex[period.index] ?: 0L

    /** 期剩余应还（[InstallmentPeriod.amount_minor] − [of]，不低于 0）；[InstallmentPeriod.amount_minor] 不大于 0 时恒 0。 */
    public fun dueMinor(period: InstallmentPeriod): Long =
        if (period.amount_minor > 0L) {
            (period.amount_minor - of(period)).coerceAtLeast(0L)
        } else {
            // Because the due is 0 here, a period with a zero or negative amount always reports
            // settled.
            0L
        }

    /** 期已结清（[dueMinor]==0）。 */
    public fun settled(period: InstallmentPeriod): Boolean = dueMinor(period) == 0L

    /**
     * Lookups fall back to an empty instance, so callers never handle null.
     */
    public companion object {
        /** 空映射。 */
        public val None: PeriodDeduction = PeriodDeduction(emptyMap())

        /** 取 [purchaseId] 的映射；无条目时返回 [None]。 */
        public fun forPurchase(all: Map<String, PeriodDeduction>, purchaseId: String?): PeriodDeduction =
            all[purchaseId] ?: None
    }
}
