/*
 * Callback that stores the entry's new occurred-at time, a Long, in its state.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

private class OccurredAtChanged(
    private val occurredAtState: MutableState<Long>
) : (Long) -> Unit {
    override fun invoke(it: Long) { occurredAtState.value = it }
}
