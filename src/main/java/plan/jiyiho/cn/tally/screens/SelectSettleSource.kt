/*
 * Maps a picked list index to the matching account id in the selected-source state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account

internal class SelectSettleSource(
  private val sources: List<Account>,
  private val sourceId: MutableState<String?>,
) : (Int) -> Unit {
  override fun invoke(it: Int) {
    // An out-of-range index, such as -1 or sources.size, leaves the selection unchanged.
    val next = sources.getOrNull(it)
    if (next != null) {
      sourceId.value = next.id
    }
  }
}
