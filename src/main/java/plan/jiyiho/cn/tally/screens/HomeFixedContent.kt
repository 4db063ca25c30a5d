/*
 * Holds the home screen's two Skeleton lambdas, which pass different counts and differ in
 * receiver.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import plan.jiyiho.cn.tally.ui.Skeleton

object HomeFixedContent {
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
      Skeleton(2)
  }

  /**
   * Unlike loadingItem this has no LazyItemScope receiver.
   */
  internal val loadingRows: @Composable () -> Unit = {
      Skeleton(3)
  }
}
