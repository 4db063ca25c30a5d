/*
 * Wraps a call to addChild as a no-argument function object, capturing the edited category
 * (possibly null), a coroutine scope and four Compose states to pass on each invocation.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.core.Category

internal class AddChildAction(
  private val editingRow: Category?,
  private val scope: CoroutineScope,
  private val childBusy: MutableState<Boolean>,
  private val childDraft: MutableState<String>,
  private val childError: MutableState<String?>,
  private val childNotice: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    addChild(editingRow, scope, childBusy, childDraft, childError, childNotice)
  }
}
