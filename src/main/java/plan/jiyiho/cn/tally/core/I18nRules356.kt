/*
 * Runs groups 1 and 2 each through en and joins them around a middle-dot "Recorded into" phrase.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules356 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = (en(m.groupValues[1])) + " \u00b7 Recorded into " + (en(m.groupValues[2]))
}
