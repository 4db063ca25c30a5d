package plan.jiyiho.cn.tally.data

import plan.jiyiho.cn.tally.core.Money
import plan.jiyiho.cn.tally.core.savingsSavedByGoal

/**
 * Deletes a savings goal, but only while nothing is saved under it; otherwise the saved
 * amount has to be withdrawn first.
 */
internal suspend fun Db.deleteSavingsGoal(id: String): Mutation? {
    val goal = Store.savingsGoals.find { it.id == id } ?: return Mutation.Failed("这个攒钱目标不在了")
    // A goal with no entries has no key in the map, so it counts as zero saved.
    val saved = savingsSavedByGoal(Store.savingsEntries)[id] ?: 0L
    if (saved != 0L) return Mutation.Failed(
        "这个目标已经标记了 ${Money.format(saved, goal.currency)}，先把它们撤回再删除",
    )
    // The goal and all of its entries are removed in one write.
    deleteSavingsGoalHard(id, Store.savingsEntries.filter { it.goal_id == id }.map { it.id })
    return null
}
