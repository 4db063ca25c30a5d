/*
 * A file-private singleton handler that also calls AiModelStore.cancel when invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiModelStore

private object ModelCardStopAction : () -> Unit {
    override operator fun invoke() {
        AiModelStore.cancel()
    }
}
