/*
 * Puts match group 1, unchanged, after "Next due"; the regex needs at least one capture group.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules353 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Next due " + (m.groupValues[1])
}
