/*
 * Passes group 1 to plural with "goal"/"goals", then reports group 2 as completed.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule157 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${plural(m.groupValues[1], "goal", "goals")} · ${m.groupValues[2]} completed"
}
