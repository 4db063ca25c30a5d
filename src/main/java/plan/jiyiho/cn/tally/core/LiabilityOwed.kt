package plan.jiyiho.cn.tally.core

/**
 * Total money owed on liabilities, per currency.
 */
data class LiabilityOwed(
    val currency: String,
    /** Total minor units owed in this currency. */
    val owed_minor: Long,
    /** How many accounts contribute to this total. */
    val account_count: Int,
)
