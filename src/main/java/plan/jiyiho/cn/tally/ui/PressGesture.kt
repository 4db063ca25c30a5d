/*
 * Drives one pointer from its first down to its lift against a MenuGesture. Changes to press
 * switch the caller's feedback, coords maps local positions to window space, and latestPress is
 * read only at open time, so the newest callback runs. Once the menu opens, the calls go begin,
 * then move on each event, then release or cancel.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * 长按打开菜单的触点处理 —— 按下即显示按压反馈,随后等待 90ms:期间触点丢失或拖过触摸 slop 则撤回反馈、放弃本次按压;
 * 否则打开菜单([MenuGesture.begin]),同一根触点继续拖动选项,直到抬起:拖过 slop 后抬起则 [MenuGesture.release] 选中,
 * 未拖动直接抬起则取消。
 */
internal suspend fun AwaitPointerEventScope.pressGesture(
    press: MutableState<Boolean>,
    gesture: MenuGesture,
    coords: MutableState<LayoutCoordinates?>,
    latestPress: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    press.value = true                                    // 即时按压缩放反馈
    var canceled = false                                  // 等待期间触点丢失 / 拖远 → 放弃本次按压
    // After 90 ms with the pointer still held inside slop, the block times out and canceled stays
    // false, so the menu opens.
    withTimeoutOrNull(90L) {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null) {                               // 触点丢失 → 放弃
                canceled = true
                return@withTimeoutOrNull
            }
            if (!change.pressed) return@withTimeoutOrNull       // 超时前抬起 → 不放弃,照常打开菜单
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                canceled = true                                 // 提前拖远 → 放弃本次按压
                return@withTimeoutOrNull
            }
        }
    }
    if (canceled) {
        press.value = false                               // 撤回即时反馈
        return
    }
    // Without recorded coordinates the local position is passed on unconverted.
    val from = coords.value?.localToWindow(down.position) ?: down.position
    gesture.begin(from)                                   // 在按下位置打开菜单
    latestPress.value()                                   // 通知调用方本次按压已打开菜单
    // 同一根触点继续拖动选项,直到抬起。
    var moved = false
    var ev = awaitPointerEvent()
    while (true) {
        // If an event no longer carries the tracked pointer, the loop ends with neither release
        // nor cancel here.
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        change.consume()
        if (!change.pressed) {
            // 拖过触摸 slop 后抬起才 release(选中);未拖动直接抬起则取消。
            val upWin = coords.value?.localToWindow(change.position) ?: change.position
            if (moved) gesture.release(upWin) else gesture.cancel()
            break
        }
        // moved latches, so a drag past slop that comes back to the start point still ends in
        // release.
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop)
            moved = true
        gesture.move(coords.value?.localToWindow(change.position) ?: change.position)
        ev = awaitPointerEvent()
    }
    press.value = false                                   // 抬起 / 触点丢失 → 收回按压反馈
    // This runs after release too, so cancel follows every begin.
    gesture.cancel()                                      // 结束本次手势
}
