/*
 * Names the draft field that a follow-up question clarifies.
 */
package plan.jiyiho.cn.tally.ai

enum class AiFollowUpField {
    ACCOUNT,
    CATEGORY,
    MERCHANT,
}
