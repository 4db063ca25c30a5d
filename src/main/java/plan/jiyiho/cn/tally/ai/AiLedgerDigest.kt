/*
 * Builds a short Chinese-language text digest of the ledger for the AI features, plus a one-line
 * monthly headline. Both first keep only live transactions whose resolved currency matches the
 * display currency, then pass that list to the core period, category and expense helpers. build
 * assembles the lines in a fixed order: header, this month, last month, categories, merchants,
 * large expenses, the week and budget, and the currency note. It then trims the result to a
 * character cap at a line boundary.
 */
package plan.jiyiho.cn.tally.ai

import java.util.Calendar
import kotlin.math.roundToInt
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.SimpleFinanceData
import plan.jiyiho.cn.tally.core.TimeRange
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.core.categoryBreakdown
import plan.jiyiho.cn.tally.core.expenseEntries
import plan.jiyiho.cn.tally.core.lastMonthRange
import plan.jiyiho.cn.tally.core.monthKey
import plan.jiyiho.cn.tally.core.periodSummary
import plan.jiyiho.cn.tally.core.startOfDay
import plan.jiyiho.cn.tally.core.thisMonthRange
import plan.jiyiho.cn.tally.core.topExpenses
import plan.jiyiho.cn.tally.core.transactionCurrency

/**
 * Compact text summary of the ledger, capped at MAX_CHARS characters.
 *
 * Only transactions in the chosen display currency are counted (others are excluded and flagged
 * in a note), and the budget is only mentioned when one is set.
 */
object AiLedgerDigest {
    /**
     * Character cap applied after the whole digest is built, so the final lines are the first to
     * be dropped.
     */
    private const val MAX_CHARS = 1100

    fun build(
        transactions: List<Transaction>,
        categories: List<Category>,
        accounts: List<Account>,
        currency: String,
        budgetMinor: Long,
        now: Long,
    ): String {
        // Every figure below is computed from this filtered list, so transactions in other
        // currencies never leak into a total; headline applies the same filter so its figures
        // agree with the digest.
        val live = transactions.filter { it.live && transactionCurrency(it, accounts, currency) == currency }
        val thisMonth = thisMonthRange(now)
        val lastMonth = lastMonthRange(now)
        val summary = periodSummary(live, thisMonth)
        val prevSummary = periodSummary(live, lastMonth)
        // At most six categories are listed, taken in the order categoryBreakdown returns them for
        // the "expense" kind.
        val breakdown = categoryBreakdown(SimpleFinanceData(accounts, live, categories), thisMonth, "expense").take(6)
        // Days elapsed in this month, counting today.
        val dayOfMonth = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.DAY_OF_MONTH)
        // The window starts at startOfDay six days before now and ends at now, so today plus the
        // six previous days are summed.
        val week = periodSummary(live, TimeRange(startOfDay(now - 6L * 86_400_000L), now))

        val text = buildString {
            append("币种：").append(currency).append("；今天：").append(dayLabel(now)).append('\n')
            append("本月 ").append(monthKey(thisMonth.start)).append("（已过 ").append(dayOfMonth).append(" 天）：")
            append("支出 ").append(money(summary.expense_minor))
            append("，收入 ").append(money(summary.income_minor))
            append("，结余 ").append(money(summary.net_minor))
            append("，支出 ").append(summary.expense_count).append(" 笔").append('\n')

            append("上月 ").append(monthKey(lastMonth.start)).append(" 全月：支出 ")
            append(money(prevSummary.expense_minor)).append("，收入 ").append(money(prevSummary.income_minor))
            append("，结余 ").append(money(prevSummary.net_minor)).append('\n')

            if (breakdown.isEmpty()) {
                append("本月还没有支出记录").append('\n')
            } else {
                append("本月支出分类：").append('\n')
                breakdown.forEach { total ->
                    append("- ").append(categoryPath(total.category_id, categories)).append(" ")
                        .append(money(total.amount_minor))
                        .append("（").append((total.share * 100).roundToInt()).append("%，")
                        .append(total.count).append(" 笔）").append('\n')
                }
            }

            val merchants = topMerchants(live, thisMonth, 5)
            if (merchants.isNotEmpty()) {
                append("本月商户：")
                append(merchants.joinToString("、") { "${it.first} ${money(it.second)}" })
                append('\n')
            }
            val biggest = topExpenses(live, thisMonth, 3)
            if (biggest.isNotEmpty()) {
                append("本月大额支出：")
                append(biggest.joinToString("；") { entry ->
                    val name = entry.transaction.merchant.trim().ifBlank {
                        categoryPath(entry.category_id, categories)
                    }
                    "${dayLabel(entry.occurred_at)} $name ${money(entry.amount_minor)}"
                })
                append('\n')
            }
            append("最近 7 天支出 ").append(money(week.expense_minor))
            if (budgetMinor > 0L) {
                // With expense 45000 and budget 150000 minor units, 4500000.0 / 150000 rounds to
                // 30, shown as 30%; overspending gives values above 100. Only budgets greater than
                // zero are divided by.
                val used = (summary.expense_minor * 100.0 / budgetMinor).roundToInt()
                append("；本月预算 ").append(money(budgetMinor)).append("，已用 ").append(used).append("%")
            } else {
                append("；本月没有设置预算")
            }
            append('\n')
            // This scans the unfiltered list, so the note appears when any live transaction
            // resolves to a different currency.
            val skipped = transactions.any {
                it.live && transactionCurrency(it, accounts, currency) != currency
            }
            if (skipped) append("注：账本里还有其它币种的账户，这里未计入。").append('\n')
        }
        if (text.length <= MAX_CHARS) return text
        val head = text.take(MAX_CHARS)
        // Drops the partial last line after the cut; for example, a newline at index 1080 keeps
        // only the first 1080 characters. If the head has no newline at all, the whole
        // 1100-character head is returned.
        return head.substringBeforeLast('\n', head)
    }

    /** One-line summary of this month, with every figure in the chosen display currency. */
    fun headline(transactions: List<Transaction>, accounts: List<Account>, currency: String, now: Long): String {
        val live = transactions.filter { it.live && transactionCurrency(it, accounts, currency) == currency }
        val summary = periodSummary(live, thisMonthRange(now))
        return "本月支出 ${Money.format(summary.expense_minor, currency)} · 结余 ${Money.format(summary.net_minor, currency)}"
    }

    /**
     * Figures carry no currency symbol because the currency is stated once on the first line.
     */
    private fun money(minor: Long): String = Money.toInputString(minor)

    private fun dayLabel(ts: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        // Calendar months are zero-based, hence the +1; for example, 5 March becomes "03-05", in
        // the device's default time zone.
        return "${(c.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}-${c.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')}"
    }

    private fun categoryPath(id: String?, categories: List<Category>): String {
        // A null or unknown id falls back to "未分类". Only one parent level is shown, as "parent /
        // child".
        val cat = categories.firstOrNull { it.id == id } ?: return "未分类"
        val parent = cat.parent_id?.let { pid -> categories.firstOrNull { it.id == pid } }
        return if (parent != null) "${parent.name} / ${cat.name}" else cat.name
    }

    /** Merchants ranked by their total expense in the range, largest first. */
    private fun topMerchants(transactions: List<Transaction>, range: TimeRange, limit: Int): List<Pair<String, Long>> {
        // Insertion order is kept, and sortedByDescending is stable, so merchants with equal
        // totals stay in the order they first appeared.
        val totals = linkedMapOf<String, Long>()
        expenseEntries(transactions, range).forEach { entry ->
            val name = entry.transaction.merchant.trim()
            // Blank merchant names are skipped, and names are grouped after trimming, so "Cafe "
            // and "Cafe" share one total.
            if (name.isNotEmpty()) totals[name] = Money.add(totals[name] ?: 0L, entry.amount_minor)
        }
        return totals.entries.sortedByDescending { it.value }.take(limit).map { it.key to it.value }
    }
}
