/*
 * Pairs a transaction with its time, amount, category, tags and optional installment index.
 */
package plan.jiyiho.cn.tally.core

data class ExpenseEntry(
    val transaction: Transaction,
    val occurred_at: Long,
    val amount_minor: Long,
    val category_id: String?,
    val tag_ids: List<String>,
    val installment_index: Int? = null,
)
