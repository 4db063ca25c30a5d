/*
 * Saves the account draft through Store, adding it unless isEdit is set, and writes the result
 * into shared Compose state: saving is cleared once the call returns, and success closes the
 * account sheet with a toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Account
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class AccountSubmit(
  private val isEdit: Boolean,
  private val draft: Account,
  private val nav: Nav,
  private val displayName: String,
  private val saving: MutableState<Boolean>,
  private val errors: MutableState<Map<String, String>>,
  private val saveError: MutableState<String?>,
) {
  suspend operator fun invoke() {
    val mutation = if (!isEdit) Store.addAccount(draft) else Store.updateAccount(draft)
    saving.value = false
    if (mutation is Mutation.Failed) {
      errors.value = mutation.errors
      // Field errors win: any key here clears the general message.
      saveError.value = if (mutation.errors.isEmpty()) mutation.message else null
    } else if (mutation == Mutation.Ok) {
      closeAccountSheet(nav)
      nav.say(if (isEdit) "账户已更新" else "已创建「$displayName」", ToastTone.SUCCESS)
    }
  }
}
