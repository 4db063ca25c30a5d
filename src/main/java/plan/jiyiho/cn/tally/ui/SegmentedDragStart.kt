/*
 * Begins a drag. It sizes the drag thumb from the pressed cell, enters the dragging state, and
 * seeds dragIndex, dragLeft and dragRaw from thumbLeft. It then stops any running thumb animation
 * so the thumb holds still while SegmentedDragUpdate moves dragLeft.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 拖拽开始：记录按住格宽度、进入拖动态、停掉 thumb 动画。 */
internal class SegmentedDragStart(
    private val cellWidths: SnapshotStateMap<Int, Dp>,
    private val index: Int,
    private val thumbLeft: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val pressedIndex: MutableIntState,
    private val thumbW: State<Dp>,
    private val dragWidth: MutableState<Dp>,
    private val dragging: MutableState<Boolean>,
    private val dragIndex: MutableIntState,
    private val dragLeft: MutableFloatState,
    private val dragRaw: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // 拖影宽度取「按住格」的宽度，尚未测量时退回 thumbW。
        dragWidth.value = cellWidths[pressedIndex.intValue.coerceAtLeast(0)] ?: thumbW.value
        dragging.value = true
        // With no press (-1) or a pressed index below index, the target starts at index: for
        // example -1 with index 2 gives 2.
        dragIndex.intValue = pressedIndex.intValue.coerceAtLeast(index)
        dragLeft.floatValue = thumbLeft.value
        // dragRaw holds the undamped running offset, and both values start at the same pixel.
        dragRaw.floatValue = thumbLeft.value
        scope.launch { thumbLeft.stop() }
    }
}
