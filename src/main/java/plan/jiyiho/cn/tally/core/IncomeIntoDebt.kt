package plan.jiyiho.cn.tally.core

/**
 * 收入直抵债务的记录：一笔交易及其抵销的负债账户。
 */
data class IncomeIntoDebt(
    val transaction: Transaction,
    /** 被抵销的负债账户。 */
    val liability: Account,
)
