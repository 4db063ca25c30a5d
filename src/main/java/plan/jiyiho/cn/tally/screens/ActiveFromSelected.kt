/*
 * Stores the id of the active account at a picked index as the source, or null when the index is
 * out of range.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.core.Account

internal class ActiveFromSelected(
    private val activeAccounts: List<Account>,
    private val fromId: MutableState<String?>,
) : (Int) -> Unit {
  override operator fun invoke(i: Int) {
    fromId.value = activeAccounts.getOrNull(i)?.id
  }
}
