/*
 * Builds an action that sets the month offset back to zero.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState

internal fun resetMonthOffset(monthOffset: MutableIntState): () -> Unit =
    { monthOffset.intValue = 0 }
