/*
 * Reverses archiving by calling Store.archiveAccount with false, with busyId set to the account id
 * during the call. Unlike the click handlers, run is a suspend function that the caller must run
 * in its own coroutine, and it leaves nav.modal untouched.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class RestoreAccountAction(
  private val account: Account,
  private val nav: Nav,
  private val busyId: MutableState<String?>,
) {
  suspend fun run() {
    busyId.value = account.id
    val m = Store.archiveAccount(account.id, false)
    busyId.value = null
    if (m is Mutation.Failed) nav.say(m.message, ToastTone.DANGER)
    else if (m == Mutation.Ok) nav.say("\u5df2\u6062\u590d\u300c${account.name}\u300d")
  }
}
