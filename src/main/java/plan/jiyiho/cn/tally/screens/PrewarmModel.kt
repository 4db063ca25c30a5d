/*
 * Warms the AI engine for a model file, using the spec's context size.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.ai.AiEngine
import plan.jiyiho.cn.tally.ai.AiModelSpec

internal suspend fun prewarmModel(path: String, spec: AiModelSpec) {
    AiEngine.prewarm(path, spec.contextTokens)
}
