package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState
import kotlin.ranges.coerceAtMost

/**
 * Stepping toward the past raises the offset, never above bounds.back.
 */
internal fun pastMonthStep(bounds: CalMonthBounds, monthOffset: MutableIntState): () -> Unit =
    { monthOffset.intValue = (monthOffset.intValue + 1).coerceAtMost(bounds.back) }
