package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.Transaction

/** Tap row → detail; tap while a swipe is open → just close it. */
internal class TapRowAction(
  private val nav: Nav,
  private val txn: Transaction,
  private val openSwipeId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    // An open swipe on any row takes the tap. Detail opens only when no swipe is open.
    if (openSwipeId.value != null) openSwipeId.value = null
    else nav.detail = txn
  }
}
