/*
 * Saves a new installment plan for a transaction through Store and shows the outcome as a toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPlan
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal suspend fun saveInstallmentPlan(
  target: Transaction,
  next: InstallmentPlan,
  nav: Nav,
  planEditor: MutableState<Boolean>,
) {
  // Suspends until Store answers, so it must be called from a coroutine.
  when (val result = Store.setInstallmentPlan(target.id, next)) {
    is Mutation.Ok -> {
      // The editor closes only on success; on failure it stays open and the error message is
      // shown.
      planEditor.value = false
      nav.say("分期计划已更新", ToastTone.SUCCESS)
    }
    is Mutation.Failed -> nav.say(result.message, ToastTone.DANGER)
  }
}
