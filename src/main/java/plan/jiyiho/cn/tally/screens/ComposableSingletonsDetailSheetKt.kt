package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Fixed content for the detail sheet. It takes no receiver, so the skip test masks $changed with
 * 0xb.
 */
object `ComposableSingletons$DetailSheetKt` {
  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1120937886,
      false, { `$composer`: Composer, `$changed`: Int ->
    if ((`$changed` and 0xb) == 2 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1120937886, `$changed`, -1,
            "plan.jiyiho.cn.tally.screens.ComposableSingletons\$DetailSheetKt.lambda-1.<anonymous> (DetailSheet.kt:190)")
      }
      // Label for a balance calibration: it changes only the account balance and counts toward
      // neither bills nor income and expense.
      ValueText("余额校准，只改账户余额，不计入账单与收支", `$composer`, 6)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function2<Composer, Int, Unit>
}
