/*
 * Keeps monthly summaries and read flags in separate collections keyed by month key, so a month
 * can be marked read before any summary is saved.
 */
package plan.jiyiho.cn.tally.core

import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * 内存存档实现：进程重启后消失。
 */
class InMemoryMonthlySummaryStore : MonthlySummaryStore {
    private val cache = LinkedHashMap<String, MonthlySummary>()
    /**
     * save never touches this set, so overwriting a summary keeps its read state.
     */
    private val readKeys = LinkedHashSet<String>()

    /**
     * Newest month first, ordered by range start.
     */
    override fun listAll(): List<MonthlySummary> =
        cache.values.sortedByDescending { it.range.start }

    override fun get(monthKey: String): MonthlySummary? = cache[monthKey]

    override fun save(summary: MonthlySummary) {
        cache[summary.monthKey] = summary
    }

    override fun markRead(monthKey: String) {
        readKeys.add(monthKey)
    }

    override fun markUnread(monthKey: String) {
        readKeys.remove(monthKey)
    }

    override fun isRead(monthKey: String): Boolean = monthKey in readKeys

    override fun remove(monthKey: String) {
        cache.remove(monthKey)
        // Drops the read flag too, so a re-saved month starts unread.
        readKeys.remove(monthKey)
    }

    override fun clear() {
        cache.clear()
        readKeys.clear()
    }
}
