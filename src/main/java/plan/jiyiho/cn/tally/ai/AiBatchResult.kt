/*
 * Holds a batch's suggestions alongside total-row, analyzed-unique and skipped-unique counts and a
 * stalled flag.
 */
package plan.jiyiho.cn.tally.ai

data class AiBatchResult(
    val suggestions: List<AiSuggestion>,
    val totalRows: Int,
    val analyzedUnique: Int,
    val skippedUnique: Int,
    val stalled: Boolean,
)
