/*
 * Opens a date picker when invoked. Without a menu host it only sets the open flag, leaving
 * display to code that watches it. With a host it shows a dimmed menu anchored at the recorded
 * frame. A day picked in the calendar body is stored in pending, and onPick receives it only when
 * the menu's dismissal handler runs.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.backdrops.LayerBackdrop

import plan.jiyiho.cn.tally.ui.theme.Radius

class CalendarMenuLambda(
    private val host: MenuHostState?,
    private val gesture: MenuGesture,
    private val backdrop: LayerBackdrop?,
    private val open: MutableState<Boolean>,
    private val frame: MutableState<Rect?>,
    private val pending: MutableState<Long?>,
    private val onPick: (Long) -> Unit,
    private val epochMs: Long,
) : () -> Unit {
    override fun invoke() {
        val h = host
        if (h == null) {
            open.value = true
        } else {
            // Until layout has recorded a frame, Rect.Zero anchors the menu at the window origin.
            val anchor = frame.value ?: Rect.Zero
            // The calendar body calls pick(0) with a fixed index, so the chosen epoch milliseconds
            // travel through pending instead.
            h.show(
                MenuSpec(
                    anchor = anchor,
                    width = 320.dp,
                    estimatedHeight = 400.dp,
                    maxPanelHeight = 400.dp,
                    gesture = gesture,
                    backdrop = backdrop,
                    // Delivers the day chosen in the menu, if any, once it closes
                    onPick = {},
                    onDismissed = {
                        val ms = pending.value
                        if (ms != null) onPick(ms)
                    },
                    cornerRadius = Radius.xl,
                    dimmed = true,
                    content = { _, pick, close ->
                        MonthCalendarBody(initialEpochMs = epochMs, onPick = { ms ->
                            pending.value = ms
                            pick(0)
                        }, onDismiss = close)
                    },
                ),
            )
        }
    }
}
