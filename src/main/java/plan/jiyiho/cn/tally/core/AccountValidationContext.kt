/*
 * Groups the accounts, a current timestamp, an optional self id and tags into one value.
 */
package plan.jiyiho.cn.tally.core

data class AccountValidationContext(
    val accounts: List<Account>,
    val now: Long,
    val selfId: String? = null,
    val tags: List<Tag> = emptyList()
)
