/*
 * Puts "Reached" before group 1, inserting the captured text unchanged.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule161 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Reached ${m.groupValues[1]}"
}
