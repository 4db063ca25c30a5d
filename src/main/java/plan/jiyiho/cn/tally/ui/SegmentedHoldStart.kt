/*
 * Marks the segment as held and starts the jelly hold in the given scope.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 按住开始：标记持有并启动果冻 hold。 */
internal class SegmentedHoldStart(
    private val jelly: CapsuleJelly,
    private val scope: CoroutineScope,
    private val held: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        held.value = true
        jelly.hold(scope)
    }
}
