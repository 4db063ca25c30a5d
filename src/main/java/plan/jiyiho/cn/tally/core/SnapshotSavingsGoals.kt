/*
 * Function object that reads the savings goal list out of a snapshot.
 */
package plan.jiyiho.cn.tally.core

private object SnapshotSavingsGoals : (Snapshot) -> List<SavingsGoal> {
    override fun invoke(it: Snapshot): List<SavingsGoal> = it.savings_goals
}
