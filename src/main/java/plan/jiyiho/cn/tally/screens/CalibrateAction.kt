/*
 * Sets an account's balance to a typed target by launching Store.calibrateBalance in the given
 * scope, then shows a success or danger toast. The shared calibrating flag stays true while the
 * call runs.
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

// "校准余额"：把账户余额校准到输入的目标值
class CalibrateAction(
	private val calibrateTarget: Long?,
	private val liveAccount: Account,
	private val scope: CoroutineScope,
	private val nav: Nav,
	private val calibrating: MutableState<Boolean>,
	private val calibrateRaw: MutableState<String>,
) : () -> Unit {
	override operator fun invoke() {
		// A null target means no usable amount, so nothing is launched.
		calibrateTarget?.let { target ->
			val acctId = liveAccount.id
			scope.launch {
				calibrating.value = true
				when (val r = Store.calibrateBalance(acctId, target, "余额校准")) {
					is Mutation.Ok -> {
						// The typed amount is cleared only on success, so after a failure the user
						// can retry.
						calibrateRaw.value = ""; nav.say("余额已校准", ToastTone.SUCCESS)
					}
					is Mutation.Failed -> nav.say(r.message, ToastTone.DANGER)
				}
				// This runs after either result, so the flag does not stay set.
				calibrating.value = false
			}
		}
	}

}
