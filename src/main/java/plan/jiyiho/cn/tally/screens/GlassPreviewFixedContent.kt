package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable

/**
 * Fixed content for the glass preview, built once when the object initialises.
 */
object GlassPreviewFixedContent {
  // Empty content slot.
  internal val emptyContent: @Composable () -> Unit = {
      // Draws nothing.
  }
}
