/*
 * Function object that returns a savings goal's id string unchanged.
 */
package plan.jiyiho.cn.tally.core

private object SavingsGoalId : (SavingsGoal) -> String {
    override fun invoke(it: SavingsGoal): String = it.id
}
