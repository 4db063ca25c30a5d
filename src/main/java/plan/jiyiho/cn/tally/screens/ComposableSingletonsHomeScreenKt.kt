package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import plan.jiyiho.cn.tally.ui.Skeleton

/**
 * Fixed loading placeholders for the home screen, each built once and reused.
 */
object `ComposableSingletons$HomeScreenKt` {
  internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      2131788111, false,
      { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(2131788111, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$HomeScreenKt.lambda-1.<anonymous> (HomeScreen.kt:198)")
          }
          // Two placeholder rows inside a lazy item.
          Skeleton(2, null, `$composer`, 6, 2)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Unlike lambda_1 this has no LazyItemScope receiver, so its skip test masks $changed with 0xb
   * instead of 0x51.
   */
  internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1312300518, false,
      { `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0xb) == 2 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(1312300518, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$HomeScreenKt.lambda-2.<anonymous> (HomeScreen.kt:199)")
          }
          // Three placeholder rows, drawn outside any lazy list scope.
          Skeleton(3, null, `$composer`, 6, 2)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function2<Composer, Int, Unit>
}
