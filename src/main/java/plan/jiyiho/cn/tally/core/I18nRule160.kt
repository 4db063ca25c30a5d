/*
 * Appends "to go" after group 1, so "300" becomes "300 to go".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule160 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} to go"
}
