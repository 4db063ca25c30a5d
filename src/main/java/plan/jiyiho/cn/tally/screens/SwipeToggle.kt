package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

/** Opening a row's swipe makes it the open one; closing clears the open id only when it
   belongs to this row, otherwise the open id is left as it is. */
internal class SwipeToggle(
  private val bill: BillRow,
  private val openSwipeId: MutableState<String?>,
) : Function1<Boolean, Unit> {
  override fun invoke(wantOpen: Boolean) {
    // A closing row clears only its own id, e.g. open is B, A closes, B stays open.
    openSwipeId.value = if (wantOpen) bill.key else if (openSwipeId.value == bill.key) null else openSwipeId.value
  }
}
