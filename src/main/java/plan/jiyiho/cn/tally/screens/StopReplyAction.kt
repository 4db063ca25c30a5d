/*
 * Stop handler for a reply that is still pending. It sets the shared flag and then cancels the
 * engine.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.tally.ai.AiEngine

// 停掉正在等待的回复：先标记 stopped，再请求引擎取消。
internal class StopReplyAction(
    private val stopped: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Because stopped is set first, the flag is already true when AiEngine.cancel is called.
        stopped.value = true
        AiEngine.cancel()
    }
}
