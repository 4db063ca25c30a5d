/*
 * Two-argument function that asks the held Merge for a savings goal subtitle within a snapshot.
 */
package plan.jiyiho.cn.tally.core

private class SavingsGoalSubtitle(
    private val merge: Merge,
) : (SavingsGoal, Snapshot) -> String {
    override fun invoke(goal: SavingsGoal, snapshot: Snapshot): String =
        merge.goalSubtitle(goal, snapshot)
}
