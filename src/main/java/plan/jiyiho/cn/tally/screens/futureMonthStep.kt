/*
 * Builds an action that steps one month toward the future, lowering monthOffset but never below
 * -bounds.forward.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState
import kotlin.ranges.coerceAtLeast

internal fun futureMonthStep(bounds: CalMonthBounds, monthOffset: MutableIntState): () -> Unit =
    { monthOffset.intValue = (monthOffset.intValue - 1).coerceAtLeast(-bounds.forward) }
