/*
 * Checks period totals and the category breakdown for a 31-day range on six rows, chosen so that
 * the deleted, out-of-range and transfer rows each test a filter.
 */
package plan.jiyiho.cn.tally.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CalculatorTest {
    private val day = 86_400_000L
    /**
     * 31 days from T0, so e4 at day 40 falls outside the range.
     */
    private val jan = TimeRange(Ledger.T0, Ledger.T0 + 31 * day)
    private val rows = listOf(
        Ledger.txn("e1", "expense", 3_000L, Ledger.T0 + day, "cat_food"),
        Ledger.txn("e2", "expense", 1_000L, Ledger.T0 + 2 * day, "cat_transport"),
        Ledger.txn("e3", "expense", 5_000L, Ledger.T0 + 3 * day, "cat_food", deletedAt = Ledger.T0 + 4 * day),
        Ledger.txn("e4", "expense", 7_000L, Ledger.T0 + 40 * day, "cat_food"),
        Ledger.txn("i1", "income", 20_000L, Ledger.T0 + 5 * day, "cat_salary", account = "a_bank"),
        Ledger.txn("t1", "transfer", 9_000L, Ledger.T0 + 6 * day, account = null, from = "a_bank", to = "a_cash"),
    )

    @Test
    fun periodSummaryCountsLiveRowsInRange() {
        val s = periodSummary(rows, jan)
        // e3 is soft-deleted and e4 is out of range, so expense is 3_000 + 1_000 = 4_000 and net
        // is 20_000 − 4_000 = 16_000; the transfer only adds to its own count.
        assertEquals(listOf(20_000L, 4_000L, 16_000L), listOf(s.income_minor, s.expense_minor, s.net_minor))
        assertEquals(listOf(1, 2, 1), listOf(s.income_count, s.expense_count, s.transfer_count))
    }

    @Test
    fun categoryBreakdownSharesTheMonthsExpenses() {
        val data = Ledger.snapshot(rows).toFinanceData()
        val parts = categoryBreakdown(data, jan, "expense")
        assertEquals(listOf("cat_food" to 3_000L, "cat_transport" to 1_000L), parts.map { it.category_id to it.amount_minor })
        // Each share is the amount over the 4_000 total: 3_000 / 4_000 = 0.75 and 1_000 / 4_000 =
        // 0.25.
        assertEquals(listOf(0.75, 0.25), parts.map { it.share })
        // The names come from the default categories held in the snapshot.
        assertEquals(listOf("餐饮", "交通"), parts.map { it.name })
    }
}
