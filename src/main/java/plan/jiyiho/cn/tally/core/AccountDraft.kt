/*
 * Carries an account's editable fields without id, archive state or timestamps, with the same
 * defaults as Account.
 */
package plan.jiyiho.cn.tally.core

data class AccountDraft(
    val name: String,
    val type: String,
    val currency: String,
    val opening_balance_minor: Long,
    val credit_limit_minor: Long?,
    val include_in_assets: Boolean,
    val include_in_net_worth: Boolean,
    val tag_ids: List<String> = emptyList(),
    val billing_day: Int? = null,
    val repayment_day: Int? = null,
)
