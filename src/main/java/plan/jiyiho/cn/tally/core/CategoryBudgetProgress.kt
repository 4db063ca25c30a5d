package plan.jiyiho.cn.tally.core

/** 一个预算分类的进度:预算额与已花额。 */
data class CategoryBudgetProgress(
    val category_id: String,
    val name: String,
    val icon: String,
    val color: String,
    val budget_minor: Long,
    val spent_minor: Long,
) {
    /** 是否超支(已花 > 预算)。 */
    val over: Boolean get() = spent_minor > budget_minor

    /** 剩余额度(可负 = 超支多少)。 */
    val remaining_minor: Long get() = budget_minor - spent_minor

    /** 用量比例(可 >1 = 超支;budget≤0 返 0)。 */
    val ratio: Float get() = if (budget_minor <= 0) 0f else (spent_minor.toDouble() / budget_minor).toFloat()
}
