/*
 * Full-screen overlay for the monthly summary, driven by nav.monthlySummary. Setting the flag
 * composes the layer and animates expand from 0 to 1. Clearing it animates expand back to 0 and
 * then removes the layer. Alpha and scale both follow expand. A predictive back gesture feeds its
 * progress into expand through MonthlySummaryLayerExpandCollector. A finished gesture clears the
 * flag, and a cancelled one re-expands the layer.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.rememberReducedMotion
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Ease

/** 月度总结的整页浮层:从首页入口展开,返回(含预测性返回手势)时按进度收起。 */
@Composable
fun MonthlySummaryLayer(nav: Nav) {
    val reduce = rememberReducedMotion()
    val expand = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var shown by remember { mutableStateOf(false) }
    // The effect restarts whenever the flag flips and cancels any running animation, so quick
    // toggles settle on the last value.
    LaunchedEffect(nav.monthlySummary) {
        if (nav.monthlySummary) {
            shown = true
            if (reduce) expand.snapTo(1f) else MonthlySummaryLayerExpandAnimation(expand)()
        } else {
            // shown is cleared only after the collapse finishes, so the layer stays composed while
            // it fades out. With reduced motion the tween lasts 0 ms.
            expand.animateTo(0f, tween(if (reduce) 0 else 180, easing = Ease.outQuart))
            shown = false
        }
    }
    // While the layer is hidden nothing below is composed, including the back handler.
    if (!shown) return
    // The handler is enabled only while the flag is true, so during the closing animation back
    // presses are not taken here.
    PredictiveBackHandler(nav.monthlySummary) { events ->
        try {
            events.collect(MonthlySummaryLayerExpandCollector(Ref.BooleanRef(), Ref.FloatRef(), expand))
            // Reaching this line means the gesture's event flow completed, which counts as a
            // committed back.
            nav.monthlySummary = false
        } catch (e: CancellationException) {
            // An abandoned gesture opens the layer fully again.
            scope.launch { MonthlySummaryLayerExpandAnimation(expand)() }
            // The cancellation is rethrown so the handler's coroutine still ends as cancelled
            // after the re-expand is launched in the outer scope.
            throw e
        }
    }
    Box(
        Modifier.fillMaxSize().graphicsLayer {
            alpha = expand.value
            // Scale runs from 0.92 at expand 0 to 1.0 at expand 1. For example, 0.5 gives 0.96,
            // and Y uses the same value.
            scaleX = 0.92f + 0.08f * expand.value
            scaleY = scaleX
        }.background(s.paper),
    ) {
        // The inner screen is told not to handle back itself because this layer's handler does.
        // Its back button clears the flag, which starts the collapse above.
        MonthlySummaryScreen(nav, handleBack = false, onBack = { nav.monthlySummary = false }, onBackBoxCenter = MonthlySummaryLayerNoOpOffset)
    }
}
