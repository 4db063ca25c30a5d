/*
 * Declares a summary cache keyed by monthKey strings, with read flags tracked per key beside the
 * summaries.
 */
package plan.jiyiho.cn.tally.core

/**
 * 月度总结本地缓存。
 * - [listAll] 按周期起始时间降序返回。
 * - [save] 写入/覆盖缓存。
 * - [markRead]/[markUnread] 切换单条已读标记。
 */
interface MonthlySummaryStore {
    fun listAll(): List<MonthlySummary>
    fun get(monthKey: String): MonthlySummary?
    fun save(summary: MonthlySummary)
    fun markRead(monthKey: String)
    fun markUnread(monthKey: String)
    fun isRead(monthKey: String): Boolean
    fun remove(monthKey: String)
    fun clear()
}
