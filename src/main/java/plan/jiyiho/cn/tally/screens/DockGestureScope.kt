/*
 * Converts the cell width and left offset to pixels, then hands each gesture in turn to
 * trackDockGesture.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private suspend fun dockGestures(
    scope: PointerInputScope,
    cell: Float,
    left: State<Dp>,
    dockPressed: MutableState<Boolean>,
    held: MutableState<Boolean>,
) = with(scope) {
    val cellPx = cell.dp.toPx()
    // left is read once per call, so every gesture that follows uses this pixel value until the
    // handler restarts.
    val leftPx = left.value.toPx()
    awaitEachGesture { trackDockGesture(leftPx, cellPx, dockPressed, held) }
}
