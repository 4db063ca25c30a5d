/*
 * Flips the archived flag of the category being edited through Store in a coroutine, guards
 * against repeated taps with a busy flag, then shows the outcome as a toast via Nav.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Category
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.data.Mutation
import plan.jiyiho.cn.tally.data.Store
import plan.jiyiho.cn.tally.ui.ToastTone

internal class ArchiveToggle(
  private val scope: CoroutineScope,
  private val archiveBusy: MutableState<Boolean>,
  private val editingRow: Category?,
  private val nav: Nav,
) : () -> Unit {
  override fun invoke() {
    // A second tap while a request is pending is ignored; the flag resets only after Store
    // returns.
    if (archiveBusy.value) {
      return
    }
    archiveBusy.value = true
    scope.launch {
      // Throws if no category is being edited.
      val next = editingRow!!
      // Archives an active category and unarchives an archived one.
      val enable = !next.archived
      val mutation = Store.setCategoryArchived(next.id, enable)
      archiveBusy.value = false
      val ok = mutation is Mutation.Ok
      val message = if (ok) {
        val name = I18n.translate(next.name)
        if (enable) {
          "已停用「$name」，历史交易保持不变"
        } else {
          "已启用「$name」"
        }
      } else {
        (mutation as Mutation.Failed).message.ifEmpty { "操作失败，数据未改动" }
      }
      nav.say(message, if (ok) ToastTone.NEUTRAL else ToastTone.DANGER)
    }
  }
}
