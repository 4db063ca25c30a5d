/*
 * Performs the confirmed clear of the selected local data. It returns at once unless something is
 * selected and the acknowledgement is ticked. Otherwise it raises the busy flag and clears inside
 * a coroutine on the given scope, then reports the result through a toast.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.ClearSelection
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.ToastTone

/** 确认「清除所选数据」——仅在有选中项且已勾知悉时生效；成功后收起覆盖层并提示。 */
internal class ClearConfirmAction(
  private val clearEffective: ClearSelection,
  private val scope: CoroutineScope,
  private val clearAck: MutableState<Boolean>,
  private val clearBusy: MutableState<Boolean>,
  private val nav: Nav,
) : () -> Unit {

  override fun invoke() {
    val sel = clearEffective
    if (!sel.any || !clearAck.value) return
    clearBusy.value = true
    scope.launch {
      val res = Sync.clearLocal(sel)
      // Busy is lowered before branching, so the flag resets on failure and success alike.
      clearBusy.value = false
      when (res) {
        is Mutation.Failed -> {
          nav.say(res.message, ToastTone.DANGER)
        }
        else -> {
          nav.backupOverlay = Nav.BackupOverlay.NONE
          // Uses the message left in Sync.view after the clear, and falls back to the fixed text
          // when that message is blank.
          nav.say(Sync.view.message.ifBlank { "已清除所选数据" }, ToastTone.NEUTRAL)
        }
      }
    }
  }
}
