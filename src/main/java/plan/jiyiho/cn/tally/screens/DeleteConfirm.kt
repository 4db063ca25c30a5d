/*
 * Opens the delete confirmation by setting its flag and clearing the acknowledgement, so each
 * confirmation starts unacknowledged.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class DeleteConfirm(
  private val deleteAck: MutableState<Boolean>,
  private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    deleteAck.value = false
    confirmDelete.value = true
  }
}
