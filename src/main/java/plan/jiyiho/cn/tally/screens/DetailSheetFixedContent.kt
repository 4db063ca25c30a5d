/*
 * Holds a fixed composable that the detail sheet shows for "adjust" transactions, rendered as one
 * ValueText line.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable

/**
 * Fixed content for the detail sheet. It takes no receiver.
 */
object DetailSheetFixedContent {
  internal val calibrationNote: @Composable () -> Unit = {
      // Label for a balance calibration: it changes only the account balance and counts toward
      // neither bills nor income and expense.
      ValueText("余额校准，只改账户余额，不计入账单与收支")
  }
}
