/*
 * Formats groups 1 and 2 as an installment position, so "3" and "12" give Installment 3/12.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules352 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installment " + (m.groupValues[1]) + "/" + (m.groupValues[2])
}
