/*
 * Behaves exactly like CoverCardOffsetSink, but being private it is visible only within its own
 * file.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Offset

// 可复用的空回调：忽略传入的坐标。
private object LightCardOffsetSink : (Offset) -> Unit {
    override fun invoke(
        position: Offset,
    ) = Unit
}
