/*
 * A callable stop handler that marks the shared flag stopped, then cancels AiEngine.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.ai.AiEngine

internal class AiEntryScreenStopAction(
    private val stopped: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        stopped.value = true
        AiEngine.cancel()
    }
}
