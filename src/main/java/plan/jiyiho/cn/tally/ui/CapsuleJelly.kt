/*
 * Models a capsule's jelly deformation: drag feeds a decayed, clamped target, each settle call
 * moves eased 32% toward it and decays target, and release springs both to zero while press
 * springs back to 1. hold and drag cancel any pending spring-back so a new gesture takes over.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 胶囊的果冻形变状态：由拖动手势驱动拉伸，松手后弹回。
 */
class CapsuleJelly {
    /** 握住时的微放大比例（1 为原始大小）。 */
    val press: Animatable<Float, AnimationVector1D> = Animatable(1f)
    /** 拖动目标形变：[drag] 写入，[settle] 中衰减。 */
    private var target by mutableFloatStateOf(0f)
    /** 平滑后的形变量，向 target 缓动。 */
    var eased by mutableFloatStateOf(0f)
        private set
    /** 松手后的回弹协程；新的握住或拖动会取消它。 */
    private var springBack: Job? = null

    /** 握住 → press 以弹簧微放大到 target。 */
    fun hold(scope: CoroutineScope, target: Float = 1.05f) {
        springBack?.cancel()
        scope.launch { this@CapsuleJelly.press.animateTo(target, spring(dampingRatio = 0.42f, stiffness = 1100f)) }
    }

    fun drag(amountPx: Float, gain: Float = 0.016f) {
        springBack?.cancel()
        // Example: a 10px move times 0.016 gives 0.16, which is clipped to 0.055.
        val dv = (amountPx * gain).coerceIn(-0.055f, 0.055f)
        // 旧值衰减后叠加本次位移，限制在 ±0.17
        target = (target * 0.55f + dv).coerceIn(-0.17f, 0.17f)
    }

    /** eased 向 target 缓动，target 衰减。 */
    fun settle() {
        // Each call closes 32% of the remaining gap; with target 0.1 and eased 0, eased becomes
        // 0.032, then target becomes 0.086.
        eased += (target - eased) * 0.32f
        target *= 0.86f
    }

    /** 形变或 press 未回到静止时，调用 [release] 回到中立。 */
    fun recover(scope: CoroutineScope) {
        if (abs(eased) > 0.002f || abs(target) > 0.002f || press.value != 1f) release(scope)
    }

    /** 松手 → press 弹回 1，形变弹回 0；取消上一次回弹。 */
    fun release(scope: CoroutineScope) {
        springBack?.cancel()
        scope.launch {
            press.animateTo(1f, spring(dampingRatio = 0.30f, stiffness = 420f))
        }
        // A fresh Animatable starts at the current eased value so the spring begins without a
        // jump; each frame writes both fields so settle does not pull eased away.
        val tmp = Animatable(eased, Float.VectorConverter)
        springBack = scope.launch {
            tmp.animateTo(0f, spring(dampingRatio = 0.32f, stiffness = 380f)) {
                eased = value
                target = value
            }
        }
    }
}
