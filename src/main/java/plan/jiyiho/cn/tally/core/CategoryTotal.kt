/*
 * Pairs a category's display fields with an amount, a count and a share.
 */
package plan.jiyiho.cn.tally.core

data class CategoryTotal(
    val category_id: String,
    val name: String,
    val icon: String,
    val color: String,
    val amount_minor: Long,
    val count: Int,
    val share: Double,
)
