/*
 * Holds one stored account with amounts in minor units, while the derived properties compute its
 * type, role, archived state and billing-cycle presence each time they are read.
 */
package plan.jiyiho.cn.tally.core

data class Account(
    val id: String,
    val name: String,
    val type: String,
    val currency: String,
    val opening_balance_minor: Long,
    val credit_limit_minor: Long?,
    val include_in_assets: Boolean,
    val include_in_net_worth: Boolean,
    val archived_at: Long?,
    val created_at: Long,
    val updated_at: Long,
    val tag_ids: List<String> = emptyList(),
    val billing_day: Int? = null,
    val repayment_day: Int? = null,
) {
    /**
     * Parsed from the raw type string on every access, so accountType and role always follow type.
     */
    val accountType: AccountType get() = AccountType.from(type)
    val role: AccountRole get() = accountType.role
    val archived: Boolean get() = archived_at != null
    /**
     * True only when both days are set; one day alone does not count.
     */
    val hasBillingCycle: Boolean get() = billing_day != null && repayment_day != null
}
