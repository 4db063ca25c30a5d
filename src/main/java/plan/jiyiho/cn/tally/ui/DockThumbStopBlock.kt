/*
 * Coroutine block that stops any running thumbLeft animation. The thumb stays at whatever value it
 * had reached when stopped.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private class DockThumbStopBlock(
    private val thumbLeft: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        thumbLeft.stop()
    }
}
