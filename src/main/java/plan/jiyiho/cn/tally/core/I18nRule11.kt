/*
 * Joins groups 1 and 2 into a tag summary, so the pattern needs at least two groups.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule11 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " tags, " + m.groupValues[2] + " attached to transactions"
}
