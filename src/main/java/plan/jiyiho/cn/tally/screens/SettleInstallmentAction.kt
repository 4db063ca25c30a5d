/*
 * Settles one installment period of a transaction with sourceId through Store.settleInstallment,
 * then shows the Mutation result in state the caller owns. Both outcomes clear settleBusy, and
 * invoke never sets it to true. Success also clears settleIndex and shows a success toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.InstallmentPeriod
import plan.jiyiho.cn.tally.core.Transaction
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class SettleInstallmentAction(
  private val target: Transaction,
  private val period: InstallmentPeriod,
  private val sourceId: String,
  private val nav: Nav,
  private val settleBusy: MutableState<Boolean>,
  private val settleIndex: MutableState<Int?>,
  private val settleError: MutableState<String>,
) {
  suspend operator fun invoke() {
    when (val mutation = Store.settleInstallment(target.id, period.index, sourceId)) {
      is Mutation.Ok -> {
        settleBusy.value = false
        settleIndex.value = null
        nav.say("第 ${period.index} 期已记为还款", ToastTone.SUCCESS)
      }
      is Mutation.Failed -> {
        // On failure, settleIndex stays set and the message goes into settleError.
        settleBusy.value = false
        settleError.value = mutation.message
      }
    }
  }
}
