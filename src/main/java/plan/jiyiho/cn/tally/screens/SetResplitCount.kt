/*
 * Callback bound to a fixed count n; invoking it stores n in state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class SetResplitCount(
  private val n: Int,
  private val count: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    count.value = n
  }
}
