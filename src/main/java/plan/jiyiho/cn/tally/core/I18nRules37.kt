/*
 * Appends " to add" to match group 1, which is used as is and not run through en.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules37 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = (m.groupValues[1]) + " to add"
}
