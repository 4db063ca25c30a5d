/*
 * Builds "Pending N" from a regex match, with N copied from capture group 1.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule145 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Pending ${m.groupValues[1]}"
}
