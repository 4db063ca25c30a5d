/*
 * Applies one drag step by moving dragLeft by the delta, clamped to the track, and passing the
 * same delta to the jelly.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableFloatState

internal class SwitchDragMove(
    private val travelPx: Float,
    private val jelly: CapsuleJelly,
    private val dragLeft: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // With travelPx 40, dragLeft 38 and delta 5, the result is 40, not 43.
        dragLeft.floatValue = (dragLeft.floatValue + delta).coerceIn(0f, travelPx)
        jelly.drag(delta, 0.04f)
    }
}
