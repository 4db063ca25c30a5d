/*
 * No-argument callback that forwards the selected source id to onConfirm.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class ConfirmSettleSource(
  private val onConfirm: (String) -> Unit,
  private val sourceId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Nothing happens while no source is selected.
    sourceId.value?.let(onConfirm)
  }
}
