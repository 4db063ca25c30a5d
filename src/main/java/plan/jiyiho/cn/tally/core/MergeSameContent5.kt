/*
 * Function object that turns a SavingsGoal into a JSONObject through savingsGoalJson.
 */
package plan.jiyiho.cn.tally.core

import org.json.JSONObject

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeSameContent5 : (SavingsGoal) -> JSONObject {
    override fun invoke(goal: SavingsGoal): JSONObject = savingsGoalJson(goal)
}
