/*
 * Immutable value holder for one demo account, compared by all four fields.
 */
package plan.jiyiho.cn.tally.screens

internal data class DemoAccount(
    val icon: String,
    val name: String,
    val meta: String,
    val balanceMinor: Long
)
