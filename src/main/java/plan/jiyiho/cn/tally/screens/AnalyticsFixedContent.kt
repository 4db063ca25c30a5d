/*
 * Supplies fixed composable content for the analytics screen: a Skeleton call, three notice cards
 * and a muted subtitle. Each lambda takes no parameters and reads no state, so it draws the same
 * output wherever it is placed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Skeleton
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * Holds the analytics screen's fixed content lambdas. Each is built once when the object
 * initialises, so every use shares one instance.
 */
object AnalyticsFixedContent {
  /**
   * The LazyItemScope receiver means this lambda can only be invoked where that scope is in hand,
   * such as inside a lazy list item.
   */
  internal val loadingRows: @Composable LazyItemScope.() -> Unit = {
      Skeleton(5)
  }

  /**
   * Each of the three notices passes one fixed string to AnNoticeCard and does nothing else.
   */
  internal val noCountedRecordsNotice: @Composable LazyItemScope.() -> Unit = {
      AnNoticeCard("这个月没有计入收支的记录。")
  }

  internal val onlyTransfersNotice: @Composable LazyItemScope.() -> Unit = {
      AnNoticeCard("这个月只有转账或还款，没有计入收支的记录。")
  }

  internal val noExpenseNotice: @Composable LazyItemScope.() -> Unit = {
      AnNoticeCard("这个月没有支出，趋势与分类占比会在有支出后出现。")
  }

  /**
   * The RowScope receiver ties this to row slots.
   */
  internal val moreSubtitle: @Composable RowScope.() -> Unit = {
      Muted("支出排行 · 收入来源 · 标签花费", Modifier.padding(start = Space.s2), Type.xs)
  }
}
