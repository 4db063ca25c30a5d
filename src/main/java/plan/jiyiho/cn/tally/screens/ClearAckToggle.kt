/*
 * Adapts a Compose boolean state into a callback that stores each value it receives.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/** 设置「我已知悉…」确认勾。 */
internal class ClearAckToggle(
  private val clearAck: MutableState<Boolean>,
) : (Boolean) -> Unit {
  override fun invoke(v: Boolean) {
    clearAck.value = v
  }
}
