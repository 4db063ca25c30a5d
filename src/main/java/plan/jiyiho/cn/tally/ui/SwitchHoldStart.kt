/*
 * Starts a press by setting held and asking the jelly to hold within the given scope, using the
 * argument 1.16.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SwitchHoldStart(
    private val jelly: CapsuleJelly,
    private val scope: CoroutineScope,
    private val held: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        held.value = true
        jelly.hold(scope, 1.16f)
    }
}
