package plan.jiyiho.cn.tally.ai

/** The category the model picked for one bill row, matched by the row's [index]. */
data class AiSuggestion(
    val index: Int,
    val categoryId: String,
    val categoryPath: String,
)
