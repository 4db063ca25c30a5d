package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.geometry.Offset

/** Tap handler for a dismissing scrim: a tap anywhere calls [onDismiss]. */
private class DismissScrimTouchesLambda(private val onDismiss: () -> Unit): (Offset) -> Unit {
  /**
   * Every tap calls onDismiss again, so repeated calls must be tolerated.
   */
  override fun invoke(offset: Offset) { onDismiss() }
}
