/*
 * Holds one amount booked against a goal via goal_id; removal is marked by setting deleted_at, not
 * by erasing the entry.
 */
package plan.jiyiho.cn.tally.core

// 储蓄目标的一笔明细；deleted_at 非空表示已删除。
data class SavingsEntry(
    val id: String,
    val goal_id: String,
    val amount_minor: Long,
    val account_id: String?,
    val occurred_at: Long,
    val request_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
) {
    /**
     * Computed on each read, never stored.
     */
    val live: Boolean get() = deleted_at == null
}
