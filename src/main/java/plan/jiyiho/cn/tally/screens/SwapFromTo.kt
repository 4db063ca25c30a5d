/*
 * Swaps the source and destination account ids, holding one in a temporary so neither value is
 * lost.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class SwapFromTo(
    private val fromId: MutableState<String?>,
    private val toId: MutableState<String?>,
) : () -> Unit { override operator fun invoke() { val t = fromId.value; fromId.value = toId.value; toId.value = t } }
