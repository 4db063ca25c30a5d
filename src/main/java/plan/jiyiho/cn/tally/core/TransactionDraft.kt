/*
 * Carries user-entered fields before a record exists, with no id, status or timestamps of its own,
 * and occurred_at may be null.
 */
package plan.jiyiho.cn.tally.core

data class TransactionDraft(
    val type: String,
    val amount_minor: Long,
    val occurred_at: Long?,
    val category_id: String?,
    val account_id: String?,
    val from_account_id: String?,
    val to_account_id: String?,
    val merchant: String,
    val note: String,
    val tag_ids: List<String>,
    val installment: InstallmentPlan? = null,
)
