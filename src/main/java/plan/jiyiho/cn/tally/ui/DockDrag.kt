/*
 * Sets up pointer handling for the dock capsule. It builds one callback object per gesture phase,
 * gives each the Compose state it reads or writes, and passes them to dragCapsule along with the
 * track width. Several states, such as pressedIndex, lightFlow, dragging and dragLeft, are shared
 * across phases, so a value written in one phase is seen by the next.
 */
package plan.jiyiho.cn.tally.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.ui.theme.Layout

/**
 * Drag handling for the raised capsule: wires the press, release, move,
 * drag start/update/end and cancel callbacks into [dragCapsule].
 */
suspend fun PointerInputScope.dockDrag(
    density: Density,
    dockW: Dp,
    jelly: CapsuleJelly,
    scope: CoroutineScope,
    glassChrome: GlassChrome,
    held: MutableState<Boolean>,
    pressedIndex: MutableIntState,
    lightFlow: MutableFloatState,
    widths: SnapshotStateMap<Int, Dp>,
    tabs: List<Pair<String, String>>,
    lefts: SnapshotStateMap<Int, Dp>,
    lightX: MutableFloatState,
    current: Int,
    thumbLeft: Animatable<Float, AnimationVector1D>,
    thumbW: State<Dp>,
    dragWidth: MutableState<Dp>,
    dragging: MutableState<Boolean>,
    dragIndex: MutableIntState,
    dragLeft: MutableFloatState,
    dragRaw: MutableFloatState,
    releaseVelocity: MutableFloatState,
    view: View,
    latestOnSelect: State<(Int) -> Unit>,
) {
    // Usable track in pixels is the dock width minus the tab bar padding on both sides, floored at
    // zero. For example, a 300dp dock with 8dp padding at density 2 gives 600 - 32 = 568px.
    val trackPx = with(density) {
        (dockW.toPx() - Layout.tabbarPadding.toPx() * 2).coerceAtLeast(0f)
    }
    // The width is computed once per dockDrag call, so later changes to dockW or density take
    // effect only when dockDrag runs again.
    val maxLeftPx = DockTrackRangeProvider(trackPx)
    val onPress = DockHoldAction(jelly, scope, glassChrome, held)
    val onRelease = DockReleaseAction(jelly, scope, held, pressedIndex, lightFlow)
    val tabLayout = DockPointerDragHandler(widths, tabs, lefts, density, lightX, lightFlow, pressedIndex)
    val onDragStart =
        DockDragStart(widths, current, thumbLeft, scope, pressedIndex, thumbW, dragWidth, dragging, dragIndex, dragLeft, dragRaw)
    val dragUpdate =
        DockDragMove(density, tabs, lefts, widths, jelly, dragWidth, dragRaw, dragLeft, dragIndex, lightX, lightFlow)
    val dragEnd =
        DockRelease(scope, releaseVelocity, dragIndex, thumbLeft, current, view, latestOnSelect, dragLeft, dragging)
    val onDragCancel = DockCancel(scope, thumbLeft, dragLeft, dragging)
    // Arguments are positional, in the order range, press, release, tab layout, drag start, move,
    // end, cancel.
    dragCapsule(maxLeftPx, onPress, onRelease, tabLayout, onDragStart, dragUpdate, dragEnd, onDragCancel)
}
