/*
 * Puts match group 1, unchanged, into a "Due in … days" message as the day count.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules354 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Due in " + (m.groupValues[1]) + " days"
}
