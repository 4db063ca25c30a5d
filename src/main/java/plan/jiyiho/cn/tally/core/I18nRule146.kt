/*
 * Turns a match into "Handled" followed by capture group 1's text unchanged.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule146 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Handled ${m.groupValues[1]}"
}
