/*
 * Click handler that stores the plan's purchase id in planEditId, selecting that plan for editing.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.InstallmentPlanView

// 打开分期编辑：记下要编辑的分期 id
class PlanEditOpener(private val view: InstallmentPlanView, private val planEditId: MutableState<String?>) : () -> Unit {
	override operator fun invoke() { planEditId.value = view.purchase.id }
}
