package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable

/**
 * Fixed content for the glass preview, built once when the object initialises.
 */
object ComposableSingletonsGlassPreviewKt {
  // Empty content slot.
  internal val lambda_1: @Composable () -> Unit = {
      // Draws nothing.
  }
}
