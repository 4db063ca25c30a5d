/*
 * Applies a new installment plan to the target transaction through Store and reports the outcome
 * as a toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

private class PlanUpdate(
  private val target: Transaction,
  private val next: InstallmentPlan,
  private val nav: Nav,
  private val planEditId: MutableState<String?>,
) {
  suspend operator fun invoke() {
    // Success resets planEditId to null before the toast; failure leaves it set and shows the
    // store's message as a danger toast.
    when (val base = Store.setInstallmentPlan(target.id, next)) {
      is Mutation.Ok -> { planEditId.value = null; nav.say("分期计划已更新", ToastTone.SUCCESS) }
      is Mutation.Failed -> nav.say(base.message, ToastTone.DANGER)
    }
  }
}
