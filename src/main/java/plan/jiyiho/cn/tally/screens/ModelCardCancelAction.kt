package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiModelStore

/**
 * Makes the same AiModelStore.cancel() call as ModelCardStopAction.
 */
private object ModelCardCancelAction : () -> Unit {
    override operator fun invoke() {
        AiModelStore.cancel()
    }
}
