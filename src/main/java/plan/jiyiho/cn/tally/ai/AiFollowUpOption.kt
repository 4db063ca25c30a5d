/*
 * One selectable answer to a follow-up question, with a label and a value that may be null.
 */
package plan.jiyiho.cn.tally.ai

data class AiFollowUpOption(
    val value: String?,
    val label: String,
)
