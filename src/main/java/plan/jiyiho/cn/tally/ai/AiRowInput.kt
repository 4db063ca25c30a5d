package plan.jiyiho.cn.tally.ai

/** One imported bill row as the classifier sees it; [index] is the row number the model answers with. */
data class AiRowInput(
    val index: Int,
    val type: String,
    val merchant: String,
    val description: String,
    val platformCategory: String,
)
