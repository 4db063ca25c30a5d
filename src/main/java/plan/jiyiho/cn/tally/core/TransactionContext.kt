/*
 * Bundles accounts, categories, tags and a current timestamp, passed together as one value.
 */
package plan.jiyiho.cn.tally.core

data class TransactionContext(
    val accounts: List<Account>,
    val categories: List<Category>,
    val tags: List<Tag>,
    val now: Long,
)
