/*
 * Holds one stored ledger record as an immutable value; the trailing flag and attachment fields
 * have defaults, so callers can omit them.
 */
package plan.jiyiho.cn.tally.core

data class Transaction(
    val id: String,
    val type: String,
    val amount_minor: Long,
    val occurred_at: Long,
    val category_id: String?,
    val account_id: String?,
    val from_account_id: String?,
    val to_account_id: String?,
    val merchant: String,
    val note: String,
    val tag_ids: List<String>,
    val transfer_group_id: String?,
    val request_id: String?,
    val status: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val favorite: Boolean = false,
    val auto_source: String? = null,
    val installment: InstallmentPlan? = null,
    val import_meta: ImportMeta? = null,
    val affects_balance: Boolean = true,
) {
    /**
     * Live only when status is exactly "confirmed" and deleted_at is null, so a soft-deleted
     * confirmed record is not live.
     */
    val live: Boolean
        get() = status == "confirmed" && deleted_at == null
}
