/*
 * Pairs an account id with a Long change amount for that account.
 */
package plan.jiyiho.cn.tally.core

data class Movement(val account_id: String, val delta_minor: Long)
