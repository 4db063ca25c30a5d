/*
 * Shows group 1 as the target, then passes group 2 to plural with "goal"/"goals".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule156 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Target ${m.groupValues[1]} · ${plural(m.groupValues[2], "goal", "goals")}"
}
