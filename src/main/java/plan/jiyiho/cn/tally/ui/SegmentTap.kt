/*
 * Handles a tap on one segment: it marks the segment's index as pending, then reports that index
 * through onChange.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableIntState

class SegmentTap(
    private val index: Int,
    private val onChange: (Int) -> Unit,
    private val pendingIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        pendingIndex.intValue = index
        onChange(index)
    }
}
