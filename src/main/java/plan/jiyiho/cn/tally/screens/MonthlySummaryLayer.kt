package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Ease

/** 月度总结的整页浮层:从首页入口展开,返回时收起。 */
@Composable
fun MonthlySummaryLayer(nav: Nav) {
    val reduce = rememberReducedMotion()
    AnimatedVisibility(
        visible = nav.monthlySummary,
        enter = fadeIn(tween(if (reduce) 0 else 180)) + scaleIn(tween(if (reduce) 0 else 260, easing = Ease.outQuart), 0.92f),
        exit = fadeOut(tween(180)) + scaleOut(tween(if (reduce) 0 else 180), 0.92f),
    ) {
        Box(Modifier.fillMaxSize().background(s.paper)) {
            MonthlySummaryScreen(nav, onBack = { nav.monthlySummary = false })
        }
    }
}
