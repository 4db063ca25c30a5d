/*
 * Builds a composable that renders the screen for a tab fixed when the lambda is created; every
 * screen gets nav, while only transactions also gets the filters and only settings gets the tour
 * callback.
 */
package plan.jiyiho.cn.tally

import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.screens.AnalyticsScreen
import plan.jiyiho.cn.tally.screens.AssetsScreen
import plan.jiyiho.cn.tally.screens.HomeScreen
import plan.jiyiho.cn.tally.screens.SettingsScreen
import plan.jiyiho.cn.tally.screens.TransactionFilters
import plan.jiyiho.cn.tally.screens.TransactionsScreen

/** 按当前 tab 渲染对应页面。*/
private fun tabContent(
    tab: Nav.Tab, nav: Nav, filters: TransactionFilters, onShowTour: () -> Unit,
): @Composable () -> Unit = {
    when (tab) {
        Nav.Tab.HOME -> HomeScreen(nav)
        Nav.Tab.TRANSACTIONS -> TransactionsScreen(nav, filters)
        Nav.Tab.ANALYTICS -> AnalyticsScreen(nav)
        Nav.Tab.ASSETS -> AssetsScreen(nav)
        Nav.Tab.SETTINGS -> SettingsScreen(nav, onShowTour)
    }
}
