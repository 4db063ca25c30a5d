package plan.jiyiho.cn.tally.ui

import androidx.compose.ui.geometry.Offset

/** Tap handler for a scrim that swallows taps and does nothing with them. */
private object ConsumeScrimTouchesLambda: (Offset) -> Unit {
  /**
   * The offset is ignored; every tap position is treated the same.
   */
  override fun invoke(offset: Offset) { /* consume — nothing behind should be tappable */
  }
}
