/*
 * Permanently deletes one account on click: the launched coroutine puts the account id in busyId,
 * closes the modal, calls Store.deleteAccount with true, then clears busyId. A failure shows the
 * store's message with DANGER tone, and success shows a WARNING toast built from the impact counts
 * passed in at construction.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.core.DeletionImpact
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class HardDeleteAccountClick(
  private val scope: CoroutineScope,
  private val account: Account,
  private val nav: Nav,
  private val impact: DeletionImpact,
  private val busyId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      busyId.value = account.id
      nav.modal = null
      val m = Store.deleteAccount(account.id, true)
      busyId.value = null
      // The success text depends on which counts are positive, and the counts come from impact
      // rather than being read again after deletion. For example, attachedCount 3 with
      // savingsGoalCount 0 takes the second branch and names only the 3.
      if (m is Mutation.Failed) nav.say(m.message, ToastTone.DANGER)
      else if (m == Mutation.Ok) nav.say(
        if (impact.attachedCount > 0 && impact.savingsGoalCount > 0)
          "\u5df2\u5220\u9664\u300c${account.name}\u300d\u3001\u5b83\u540d\u4e0b ${impact.attachedCount} \u7b14\u8d26\u5355\u548c ${impact.savingsGoalCount} \u4e2a\u6512\u94b1\u76ee\u6807"
        else if (impact.attachedCount > 0)
          "\u5df2\u5220\u9664\u300c${account.name}\u300d\u548c\u5b83\u540d\u4e0b ${impact.attachedCount} \u7b14\u8d26\u5355"
        else if (impact.savingsGoalCount > 0)
          "\u5df2\u5220\u9664\u300c${account.name}\u300d\u548c ${impact.savingsGoalCount} \u4e2a\u6512\u94b1\u76ee\u6807"
        else "\u5df2\u5220\u9664\u300c${account.name}\u300d",
        ToastTone.WARNING,
      )
    }
  }
}
