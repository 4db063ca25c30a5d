/*
 * Holds one account's balance change as a before-and-after pair of values.
 */
package plan.jiyiho.cn.tally.core

data class BalanceShift(
    val account: Account,
    val before: Long,                  // 调整前的余额
    val after: Long,                   // 调整后的余额
)
