/*
 * Wraps the captured group as an English disabled count and appends the expand hint.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda52 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "(${m.groupValues[1]} disabled) · tap a title to expand"
    }
}
