/*
 * Shows groups 1 and 2 as an en-dash range of installments and group 3 as the value they are set
 * to.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules363 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installments ${(m.groupValues[1])}\u2013${(m.groupValues[2])} set to ${(m.groupValues[3])}"
}
