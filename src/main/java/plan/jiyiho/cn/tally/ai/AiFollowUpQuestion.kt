package plan.jiyiho.cn.tally.ai

/** One clarifying question to ask. */
data class AiFollowUpQuestion(
    val field: AiFollowUpField,
    val text: String,
    val options: List<AiFollowUpOption>,
)
