/*
 * Puts match group 1, unchanged, after the text "Repayment in".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules359 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Repayment in " + (m.groupValues[1])
}
