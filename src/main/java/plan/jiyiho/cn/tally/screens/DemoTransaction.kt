/*
 * Immutable demo transaction value, whose income flag is stored apart from amountMinor.
 */
package plan.jiyiho.cn.tally.screens

internal data class DemoTransaction(
    val icon: String,
    val name: String,
    val meta: String,
    val amountMinor: Long,
    val income: Boolean
)
