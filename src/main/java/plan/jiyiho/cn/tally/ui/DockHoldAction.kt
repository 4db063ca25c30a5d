/*
 * Starts a hold by setting held to true. It then has jelly hold in scope, using 1.6 when
 * glassChrome is present and 1.22 otherwise.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DockHoldAction(
    private val jelly: CapsuleJelly,
    private val scope: CoroutineScope,
    private val glassChrome: GlassChrome?,
    private val held: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        held.value = true
        jelly.hold(scope, if (glassChrome != null) 1.6f else 1.22f)
    }
}
