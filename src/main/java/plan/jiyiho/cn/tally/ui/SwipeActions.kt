/*
 * Shows a row whose content slides left under a horizontal drag to uncover two or three action
 * cells fixed at its right edge, then springs open or shut on release. Both the caller's open flag
 * and the drag's release feed settleTo, which animates the shared offsetX, and offsetX drives the
 * content layer's translation. targetX and settleJob track the animation in flight, so a repeat
 * request for the same end point is ignored. When a drag ends, the chosen state goes to
 * onOpenChange only if it differs from open. The same actions are also offered to accessibility
 * services as custom actions.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.core.I18n
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 底层为同宽的操作按钮，上层内容随拖动位移露出它们。
 */
private val SwipeActionWidth = 64.dp

@Composable
fun SwipeActionRow(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    background: Color,
    modifier: Modifier = Modifier,
    favorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val s = S
    // The favorite cell exists only when a toggle callback is given, so two or three cells are
    // uncovered; three cells are 192dp, which is 384px at density 2.
    val actionCount = if (onToggleFavorite != null) 3 else 2
    val density = LocalDensity.current
    val actionsWidthPx = with(density) { (SwipeActionWidth * actionCount).toPx() }
    // Both values start at the resting position for the initial open flag, so a row that is
    // already open appears open with no animation.
    val offsetX = remember { mutableFloatStateOf(if (open) -actionsWidthPx else 0f) }
    val targetX = remember { mutableFloatStateOf(if (open) -actionsWidthPx else 0f) }
    val dragging = remember { mutableStateOf(false) }
    val settleJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    fun settleTo(target: Float, velocity: Float) {
        // Returning early while the same target is still animating keeps the running spring and
        // its velocity, instead of restarting it from the current offset.
        if (target == targetX.floatValue && settleJob.value?.isActive == true) return
        targetX.floatValue = target
        settleJob.value?.cancel()
        settleJob.value = scope.launch {
            animate(
                initialValue = offsetX.floatValue,
                targetValue = target,
                initialVelocity = velocity,
                animationSpec = spring(dampingRatio = 0.9f, stiffness = 400f),
            ) { value, _ -> offsetX.floatValue = value }
        }
    }

    LaunchedEffect(open) {
        // While a finger is on the row the drag owns offsetX, so a change of open during a drag is
        // left to the drag-stop handler.
        if (!dragging.value) settleTo(if (open) -actionsWidthPx else 0f, 0f)
    }
    val favoriteLabel = I18n.translate(if (favorite) "已收藏" else "收藏")
    val editLabel = I18n.translate("编辑")
    val deleteLabel = I18n.translate("删除")
    // Each delta is clamped between minus the actions width and zero, so the content can neither
    // move right nor slide past the last cell.
    val dragState = rememberDraggableState { delta ->
        offsetX.floatValue = (offsetX.floatValue + delta).coerceIn(-actionsWidthPx, 0f)
    }

    Box(
        modifier
            .fillMaxWidth()
            .clipToBounds()
            .semantics {
                // Listing the same callbacks as custom actions lets screen readers reach them
                // without swiping; returning true reports the action as handled.
                customActions = buildList {
                    if (onToggleFavorite != null) {
                        add(CustomAccessibilityAction(favoriteLabel) {
                            onToggleFavorite()
                            true
                        })
                    }
                    add(CustomAccessibilityAction(editLabel) {
                        onEdit()
                        true
                    })
                    add(CustomAccessibilityAction(deleteLabel) {
                        onDelete()
                        true
                    })
                }
            },
    ) {
        // The cells fill the box's size and pack to its right edge beneath the content, whose
        // background hides them until the content slides away.
        Row(
            Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            if (onToggleFavorite != null) {
                SwipeActionCell(
                    if (favorite) "已收藏" else "收藏", "star",
                    if (favorite) s.violet else s.ink,
                    if (favorite) s.violetBg else s.divider, onToggleFavorite,
                )
            }
            SwipeActionCell("编辑", "pencil", s.ink, s.divider, onEdit)
            SwipeActionCell("删除", "trash", s.expense, s.expenseBg, onDelete)
        }
        // Drag start cancels any settle animation so it does not fight the finger. On release, a
        // fling faster than 900 px/s decides the state by its direction; otherwise the row opens
        // once it is past 42% of the actions width. With 384px that threshold is about -161px, so
        // a slow release at -200px opens and one at -100px closes.
        Box(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = offsetX.floatValue }
                .background(background)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStarted = {
                        dragging.value = true
                        settleJob.value?.cancel()
                    },
                    onDragStopped = { velocity ->
                        dragging.value = false
                        val shouldOpen = velocity < -900f ||
                            (velocity <= 900f && offsetX.floatValue < -actionsWidthPx * 0.42f)
                        settleTo(if (shouldOpen) -actionsWidthPx else 0f, velocity)
                        if (shouldOpen != open) onOpenChange(shouldOpen)
                    },
                ),
        ) { content() }
    }
}

@Composable
private fun SwipeActionCell(
    label: String,
    icon: String,
    contentColor: Color,
    background: Color,
    onClick: () -> Unit,
) {
    // The remembered interaction source is passed with a null indication, so a press gives no
    // visual feedback.
    val source = remember { MutableInteractionSource() }
    Column(
        Modifier
            .width(SwipeActionWidth)
            .fillMaxHeight()
            .background(background)
            .clickable(source, null, onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        TallyIcon(icon, contentColor, size = 16.dp)
        Text(
            label,
            color = contentColor,
            fontSize = Type.sm,
            fontWeight = FontWeight.W500,
            maxLines = 1,
            modifier = Modifier.padding(top = 3.dp),
        )
    }
}
