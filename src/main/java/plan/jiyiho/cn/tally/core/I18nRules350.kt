/*
 * Joins group 1 (run through en), installment groups 2/3 and group 4 with middle dots, then
 * appends an Overdue marker.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules350 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = (en(m.groupValues[1])) + " \u00b7 Installment " + (m.groupValues[2]) + "/" + (m.groupValues[3]) + " \u00b7 " + (m.groupValues[4]) + " \u00b7 Overdue"
}
