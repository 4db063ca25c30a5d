/*
 * Stores its fixed index into the shared selected state each time it is invoked.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableIntState

private class DockDemoSelectAction(
    private val index: Int,
    private val selected: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selected.intValue = index
    }
}
