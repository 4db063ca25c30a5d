/*
 * Returns plural's result for group 1 with "goal" and "goals", with no other text.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule158 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        plural(m.groupValues[1], "goal", "goals")
}
