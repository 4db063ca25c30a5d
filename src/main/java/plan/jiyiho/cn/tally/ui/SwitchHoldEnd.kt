/*
 * Ends a press by clearing held and letting the jelly release within the given scope, reversing
 * SwitchHoldStart.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SwitchHoldEnd(
    private val jelly: CapsuleJelly,
    private val scope: CoroutineScope,
    private val held: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        held.value = false
        jelly.release(scope)
    }
}
