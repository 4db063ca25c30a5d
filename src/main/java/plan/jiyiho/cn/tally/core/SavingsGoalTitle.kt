/*
 * Two-argument function that asks the held Merge for a savings goal title.
 */
package plan.jiyiho.cn.tally.core

private class SavingsGoalTitle(
    private val merge: Merge,
) : (SavingsGoal, Snapshot) -> String {
    override fun invoke(goal: SavingsGoal, snapshot: Snapshot): String =
        merge.goalTitle(goal, snapshot)
}
