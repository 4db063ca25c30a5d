/*
 * Builds English text from a regex match: capture group 1 followed by "accepts whole units only".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule1 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " accepts whole units only"
}
