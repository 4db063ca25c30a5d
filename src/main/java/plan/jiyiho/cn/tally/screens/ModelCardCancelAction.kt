/*
 * A singleton click handler that calls AiModelStore.cancel each time it is invoked.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiModelStore

internal object ModelCardCancelAction : () -> Unit {
    override operator fun invoke() {
        AiModelStore.cancel()
    }
}
