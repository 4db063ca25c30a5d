/*
 * Labels group 1's captured text as a target, giving "Target N".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule159 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Target ${m.groupValues[1]}"
}
