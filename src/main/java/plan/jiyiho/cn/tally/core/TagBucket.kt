package plan.jiyiho.cn.tally.core

/** Mutable per-tag accumulator used while aggregating. */
internal class TagBucket {
    var expense = 0L
    var income = 0L
    var expenseCount = 0
    var incomeCount = 0

    var repaymentCount = 0
    var transferCount = 0
    /**
     * Insertion-ordered, so categories keep the order they were first added.
     */
    val cats = linkedMapOf<String, AmountCountBucket>()
}
