/*
 * Archives one account when invoked as a click handler: a coroutine on the given scope puts the
 * account's id in busyId, closes the modal, calls Store.archiveAccount with true, then clears
 * busyId and reports the outcome in a toast.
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

internal class ArchiveAccountClick(
  private val scope: CoroutineScope,
  private val account: Account,
  private val nav: Nav,
  private val busyId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      busyId.value = account.id
      nav.modal = null
      val m = Store.archiveAccount(account.id, true)
      busyId.value = null
      // A result that is neither Failed nor Ok shows no toast.
      if (m is Mutation.Failed) nav.say(m.message, ToastTone.DANGER)
      else if (m == Mutation.Ok) nav.say("\u5df2\u5f52\u6863\u300c${account.name}\u300d\uff0c\u5386\u53f2\u4ea4\u6613\u4fdd\u6301\u4e0d\u53d8")
    }
  }
}
