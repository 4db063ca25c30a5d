/*
 * Uses the same middle-dot layout as the overdue rule but without its suffix: en of group 1,
 * installment 2/3, then group 4.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules351 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = (en(m.groupValues[1])) + " \u00b7 Installment " + (m.groupValues[2]) + "/" + (m.groupValues[3]) + " \u00b7 " + (m.groupValues[4])
}
