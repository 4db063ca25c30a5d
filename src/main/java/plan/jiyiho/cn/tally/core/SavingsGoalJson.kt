/*
 * Function object converting a savings goal to JSON through savingsGoalJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

private object SavingsGoalJson : (SavingsGoal) -> JSONObject {
    override fun invoke(goal: SavingsGoal): JSONObject = savingsGoalJson(goal)
}
