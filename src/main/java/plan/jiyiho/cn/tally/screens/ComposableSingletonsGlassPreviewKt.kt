package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Fixed content for the glass preview, built once when the object initialises.
 */
object `ComposableSingletons$GlassPreviewKt` {
  // Empty content slot.
  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1914133738, false, { `$composer`: Composer, `$changed`: Int ->
        if ((`$changed` and 0xb) == 2 && `$composer`.skipping) {
          `$composer`.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(1914133738, `$changed`, -1,
                "plan.jiyiho.cn.tally.screens.ComposableSingletons\$GlassPreviewKt.lambda-1.<anonymous> (GlassPreview.kt:1105)")
          }
          // Nothing is emitted between start and end, so the slot draws nothing but still records
          // a trace section while tracing runs.
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }) as Function2<Composer, Int, Unit>
}
