/*
 * Keeps stored monthly summaries in line with the current billing period. First it deletes every
 * summary whose key orders at or after the current period's key. Then it builds the previous full
 * period's summary if that summary is missing or was built with a different month start day.
 */
package plan.jiyiho.cn.tally.core

import java.util.ArrayList

/**
 * 周期入口：上月总结生成 + 本月作废清理。
 */
object MonthlySummaryScheduler {

    /**
     * 触发条件检查 + 生成。
     *
     * - 删除 ≥ 本 billing period 的所有已缓存 summary（自然作废）。
     * - 上一个完整 billing period 缺快照且有笔记时生成。
     * - 已有快照但 [MonthlySummary.monthStartDaySnapshot] 与当前设置不符 → 重算。
     *
     * @param monthStartDay 当前用户设置的月起始日。
     */
    fun ensureSummaries(
        transactions: List<Transaction>,
        categories: List<Category>,
        accounts: List<Account>,
        settings: AppSettings,
        now: Long,
        store: MonthlySummaryStore = MonthlySummaryPref,
        monthStartDay: Int = settings.financial_period_settings.month_start_day,
    ): List<MonthlySummary> {
        val day = normalizeMonthStartDay(monthStartDay)
        val ranges = listOf(prevBillingPeriodRange(now, day))

        // Month keys are compared as strings, so any key ordering at or after the current period
        // counts as stale.
        val cutoff = monthKeyOf(now, day)
        val staleKeys = store.listAll()
            .filter { it.monthKey >= cutoff }
            .map { it.monthKey }
        staleKeys.forEach { store.remove(it) }

        val created = ArrayList<MonthlySummary>(ranges.size)
        for (range in ranges) {
            val key = monthKeyOf(range)
            val existing = store.get(key)
            if (existing != null && existing.monthStartDaySnapshot == day) continue

            val summary = buildMonthlySummary(
                transactions = transactions,
                categories = categories,
                accounts = accounts,
                settings = settings,
                anchorTs = range.start,
                generatedAt = now,
                monthStartDay = day,
            )
            // 无缓存且 billing 内零笔记：不缓存空总结。
            if (existing == null && summary.incomeCount + summary.expenseCount == 0) continue

            store.save(summary)
            // Only a recomputed summary is set back to unread, so changed figures show as new.
            if (existing != null) store.markUnread(key)
            created.add(summary)
        }
        // Returns only the summaries written in this call, newest period first; an empty list
        // means none were built.
        return created.sortedByDescending { it.range.start }
    }
}
