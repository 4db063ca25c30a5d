/*
 * Re-splits one installment period of a transaction by passing the period index, new count, first
 * due time and fee to Store.createResplit, then shows the Mutation result in state the caller
 * owns. Both outcomes clear resplitBusy, and invoke never sets it to true. Only success clears
 * resplitIndex and shows a success toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPeriod
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class ResplitAction(
  private val target: Transaction,
  private val period: InstallmentPeriod,
  private val count: Int,
  private val firstDueAt: Long,
  private val fee: Long,
  private val nav: Nav,
  private val resplitBusy: MutableState<Boolean>,
  private val resplitIndex: MutableState<Int?>,
  private val resplitError: MutableState<String>,
) {
  suspend operator fun invoke() {
    when (
      val mutation =
        Store.createResplit(target.id, period.index, count, firstDueAt, fee)
    ) {
      is Mutation.Ok -> {
        resplitBusy.value = false
        resplitIndex.value = null
        nav.say("第 ${period.index} 期已再分 $count 期", ToastTone.SUCCESS)
      }
      is Mutation.Failed -> {
        // On failure, resplitIndex stays set and the message goes into resplitError.
        resplitBusy.value = false
        resplitError.value = mutation.message
      }
    }
  }
}
