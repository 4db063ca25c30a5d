/*
 * Supplies the thumb's horizontal offset as a lambda that takes a density. It reads snapshot state
 * each time it is called, so one instance follows both drags and animations.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Thumb x-offset: the drag left while dragging, otherwise the animated left.
 */
class ThumbOffset(
    private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val dragging: MutableState<Boolean>,
    private val dragLeft: MutableFloatState
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // While dragging is set, the raw drag position wins, so the thumb follows the finger even
        // if thumbLeft is mid-animation.
        val x = if (dragging.value) dragLeft.floatValue else thumbLeft.value
        // Rounds to whole pixels (12.5 becomes 13); the density argument is not used.
        return IntOffset(x.roundToInt(), 0)
    }
}
