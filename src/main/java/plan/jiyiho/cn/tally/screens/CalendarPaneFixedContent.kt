/*
 * Holds fixed calendar-pane content as a composable lambda stored on an object, so the same lambda
 * instance is reused every time it is placed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import plan.jiyiho.cn.tally.ui.CardNote

/**
 * Fixed content for the calendar pane, built once and shared by every use.
 */
object CalendarPaneFixedContent {
  /**
   * Typed as a LazyItemScope extension, so it can be passed directly as a lazy list item's
   * content.
   */
  internal val countedTypesNote: @Composable LazyItemScope.() -> Unit = {
      // Note: only income and expense are counted; transfers, repayments and balance
      // calibration are left out. Keep this in line with the detail sheet's calibration text.
      CardNote("只统计收入与支出；转账、还款与余额校准不计入。")
  }
}
