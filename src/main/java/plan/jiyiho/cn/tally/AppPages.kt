package plan.jiyiho.cn.tally

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.tally.screens.TransactionFilters
import plan.jiyiho.cn.tally.ui.tallyBlur
import plan.jiyiho.cn.tally.ui.theme.Layout

/** 五个 tab 页面。把参数与 blur 用到的状态全包进 composable，调用方只传 [Modifier]。*/
internal fun appPages(
    nav: Nav, filters: TransactionFilters, tourVisible: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { modifier ->
    Pages(nav, filters, onShowTour = { nav.go(Nav.Tab.HOME); tourVisible.value = true },
        // Blur the pages while an overlay other than the monthly editor is open.
        modifier.tallyBlur(
            if (nav.overlayOpenWithoutMonthly) Layout.blurScrim else 0.dp,
        ),
    )
}
