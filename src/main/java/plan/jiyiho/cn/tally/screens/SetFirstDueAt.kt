/*
 * Setter callback that writes a chosen first due time into shared state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class SetFirstDueAt(
  private val firstDueAt: MutableState<Long>,
) : (Long) -> Unit {
  override fun invoke(it: Long) {
    firstDueAt.value = it
  }
}
