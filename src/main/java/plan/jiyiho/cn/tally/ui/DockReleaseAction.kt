/*
 * Ends a hold and undoes the state that DockHoldAction and the drag handler set. It clears held,
 * sets pressedIndex to -1 and zeros lightFlow, then has jelly release in scope.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DockReleaseAction(
    private val jelly: CapsuleJelly,
    private val scope: CoroutineScope,
    private val held: MutableState<Boolean>,
    private val pressedIndex: MutableIntState,
    private val lightFlow: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        held.value = false
        pressedIndex.intValue = -1
        lightFlow.floatValue = 0f
        jelly.release(scope)
    }
}
