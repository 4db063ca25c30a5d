/*
 * Puts match group 1 between curly quotes in a message about a disabled item.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules36 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Not created under disabled \u201c" + (m.groupValues[1]) + "\u201d"
}
