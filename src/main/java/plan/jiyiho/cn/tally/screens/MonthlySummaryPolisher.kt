/*
 * Keeps one summary so that polishing it with the local model can run later as a suspend call.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.core.MonthlySummary
import plan.jiyiho.cn.tally.core.polishWithLocalModel

// 用本地模型润色摘要
internal class MonthlySummaryPolisher(
    private val current: MonthlySummary,
) {
    suspend operator fun invoke() = polishWithLocalModel(current)
}
