package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import plan.jiyiho.cn.tally.ui.CardNote

/**
 * Fixed content for the calendar pane, built once and shared by every use.
 */
object `ComposableSingletons$CalendarPaneKt` {
  internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      21523187, false,
      { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(21523187, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$CalendarPaneKt.lambda-1.<anonymous> (CalendarPane.kt:299)")
          }
          // Note: only income and expense are counted; transfers, repayments and balance
          // calibration are left out. Keep this in line with the detail sheet's calibration text.
          CardNote("只统计收入与支出；转账、还款与余额校准不计入。", null, `$composer`, 6, 2)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<LazyItemScope, Composer, Int, Unit>
}
