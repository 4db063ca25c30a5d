/*
 * Calibrates an account's balance against the installment amount still owed, toasting success or
 * the failure message. planCalibrating is true while the Store call runs.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

// 按分期剩余待还校准余额
class PlanCalibrateAction(
	private val liveAccount: Account?,
	private val scope: CoroutineScope,
	private val remainingMinor: Long,
	private val nav: Nav,
	private val planCalibrating: MutableState<Boolean>,
) : () -> Unit {
	override operator fun invoke() {
		liveAccount?.let { acct ->
			val acctId = acct.id ?: return@let
			// For example, remainingMinor 50000 sets the target balance to -50000.
			scope.launch {
				planCalibrating.value = true
				// 目标余额为剩余待还的相反数
				when (val r = Store.calibrateBalance(acctId, -remainingMinor, "按分期待还校准")) {
					is Mutation.Ok -> nav.say("已按分期待还校准", ToastTone.SUCCESS)
					is Mutation.Failed -> nav.say(r.message, ToastTone.DANGER)
				}
				// Cleared after either result, so the flag does not stay set.
				planCalibrating.value = false
			}
		}
	}
}
