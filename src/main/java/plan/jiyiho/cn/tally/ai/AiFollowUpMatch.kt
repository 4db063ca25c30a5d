/*
 * Result of matching a follow-up answer: a chosen value, an account choice with its label, a skip,
 * or no match.
 */
package plan.jiyiho.cn.tally.ai

sealed interface AiFollowUpMatch {
    data class Value(val value: String) : AiFollowUpMatch

    data class UseAccount(val accountId: String?, val label: String) : AiFollowUpMatch

    data object Skip : AiFollowUpMatch

    /** The answer matched no option. */
    data object NoMatch : AiFollowUpMatch
}
