/*
 * Puts match group 1, unchanged, into the convert-selected-to-repayments label, with no plural
 * handling.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules361 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Convert selected ${(m.groupValues[1])} to repayments"
}
