/*
 * Being an object, one shared instance serves every caller that must pass an (Offset) -> Unit.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Offset

// 可复用的空回调：忽略传入的坐标。
private object CoverCardOffsetSink : (Offset) -> Unit {
    override fun invoke(
        position: Offset,
    ) = Unit
}
