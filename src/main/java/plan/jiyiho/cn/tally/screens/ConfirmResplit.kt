/*
 * Wraps a resplit confirmation as a no-argument callback that reads the count and first due time
 * from Compose state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class ConfirmResplit(
  private val onConfirm: (count: Int, firstDueAt: Long, firstDueDay: Long) -> Unit,
  private val count: MutableState<Int>,
  private val firstDueAt: MutableState<Long>,
) : () -> Unit {
  override fun invoke() {
    // Both values are read when invoked, so any later state edits are included.
    onConfirm(count.value, firstDueAt.value, 0L)
  }
}
