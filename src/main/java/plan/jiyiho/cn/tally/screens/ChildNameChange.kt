/*
 * Stores typed text as the new child-name draft and clears any earlier error and notice, so stale
 * messages vanish on edit.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class ChildNameChange(
  private val childDraft: MutableState<String>,
  private val childError: MutableState<String?>,
  private val childNotice: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    childDraft.value = it
    childError.value = null
    childNotice.value = null
  }
}
