/*
 * Puts match group 1 between curly quotes after the text "Deleted category".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules35 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Deleted category \u201c" + (m.groupValues[1]) + "\u201d"
}
