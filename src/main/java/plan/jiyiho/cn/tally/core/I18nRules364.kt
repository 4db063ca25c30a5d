/*
 * Handles a single installment, unlike the range rule: group 1 is the installment number and group
 * 2 the value.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules364 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installment ${(m.groupValues[1])} set to ${(m.groupValues[2])}"
}
