/*
 * Ends a drag for this cell at index. It stores the release velocity, then in a coroutine snaps
 * thumbLeft to the last dragLeft left by SegmentedDragUpdate. It then either commits the dropped
 * index through pendingIndex and the latest onChange callback, or resets pendingIndex to -1.
 * Clearing dragging last ends the state SegmentedDragStart set, once the thumb already sits at the
 * drop point.
 */
package plan.jiyiho.cn.tally.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 拖拽结束：记录释放速度，把 thumb 移到落点，
 * 完成且落在控件内并换了格时提交选中，最后退出拖动态。
 */
internal class SegmentedDragEnd(
    private val scope: CoroutineScope,
    private val releaseVelocity: MutableFloatState,
    private val dragIndex: MutableIntState,
    private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val index: Int,
    private val view: View,
    private val latestOnChange: State<(Int) -> Unit>,
    private val dragLeft: MutableFloatState,
    private val pendingIndex: MutableIntState,
    private val dragging: MutableState<Boolean>,
) : (Boolean, Boolean, Float) -> Unit {
    override fun invoke(completed: Boolean, inside: Boolean, velocity: Float) {
        releaseVelocity.floatValue = velocity
        // The index is read before launching, so the commit uses the index at release even if
        // dragIndex changes before the coroutine runs.
        val targetIdx = dragIndex.intValue
        scope.launch {
            thumbLeft.snapTo(dragLeft.floatValue)
            if (completed && inside && targetIdx != index) {
                view.tallyTick()
                pendingIndex.intValue = targetIdx
                latestOnChange.value(targetIdx)
            } else {
                pendingIndex.intValue = -1
            }
            dragging.value = false
        }
    }
}
