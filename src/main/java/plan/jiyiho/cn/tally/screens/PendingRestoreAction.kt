/*
 * Callback object that writes its fixed id into the shared pendingRestore state each time it is
 * called.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class PendingRestoreAction(
  private val id: String,
  private val pendingRestore: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    pendingRestore.value = id
  }
}
