package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Skeleton
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Holds the analytics screen's fixed content lambdas. Each is built once when the object
 * initialises, so every use shares one instance. Each key passed to composableLambdaInstance is
 * repeated in its traceEventStart call; change both together.
 */
object `ComposableSingletons$AnalyticsScreenKt` {
  internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -453163894, false,
      { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          // Skipping is safe here because the body reads no parameter and only draws constants, so
          // the previous output still stands.
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-453163894, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$AnalyticsScreenKt.lambda-1.<anonymous> (AnalyticsScreen.kt:715)")
          }
          // Placeholder rows in a lazy item, five here against two and three on the home screen.
          Skeleton(5, null, `$composer`, 6, 2)
          // Guarded by the same check as the start, so each trace section that opens also closes.
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1725692111, false,
      { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-1725692111, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$AnalyticsScreenKt.lambda-2.<anonymous> (AnalyticsScreen.kt:750)")
          }
          // Notice text: this month has no records that count toward income or expense.
          AnNoticeCard("这个月没有计入收支的记录。", `$composer`, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal var lambda_3: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -39792176, false,
      { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-39792176, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$AnalyticsScreenKt.lambda-3.<anonymous> (AnalyticsScreen.kt:754)")
          }
          // Notice text: this month holds only transfers or repayments, none counted as income or
          // expense.
          AnNoticeCard("这个月只有转账或还款，没有计入收支的记录。", `$composer`, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  internal var lambda_4: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -156573906, false,
      { `$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-156573906, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$AnalyticsScreenKt.lambda-4.<anonymous> (AnalyticsScreen.kt:773)")
          }
          // Notice text: no spending this month; the trend and category share appear once there is
          // spending.
          AnNoticeCard("这个月没有支出，趋势与分类占比会在有支出后出现。", `$composer`, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Takes a RowScope receiver rather than LazyItemScope, as it fills a row slot of
   * CollapsibleCard.
   */
  internal var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -985979606, false,
      { `$this$CollapsibleCard`: RowScope, `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0x51) == 16 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-985979606, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$AnalyticsScreenKt.lambda-5.<anonymous> (AnalyticsScreen.kt:1881)")
          }
          val xs = Type.xs
          // Subtitle listing expense ranking, income sources and tag spending; the start padding
          // of Space.s2 spaces it from the content before it in the row.
          Muted("支出排行 · 收入来源 · 标签花费", Modifier.padding(start = Space.s2), xs, `$composer`, 438, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function3<RowScope, Composer, Int, Unit>
}
