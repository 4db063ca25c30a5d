/*
 * Turns back-gesture progress events into an expand value that shrinks toward 0 as the gesture
 * advances. Other code owns started and from.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// 按返回手势进度收起详情层
internal class MonthlySummaryLayerExpandCollector(
    private val started: Ref.BooleanRef,
    private val from: Ref.FloatRef,
    private val expand: Animatable<Float, AnimationVector1D>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // The first event stores the expand value at gesture start. Later events scale from that
        // stored value, so the shrink does not compound.
        if (!started.element) {
            from.element = expand.value
            started.element = true
        }
        // Example: from 0.8 and progress 0.25 give 0.8 × 0.75 = 0.6. Progress is clamped, so
        // values outside the range give 0.8 or 0.
        expand.snapTo(from.element * (1f - value.progress.coerceIn(0f, 1f)))
    }
}
