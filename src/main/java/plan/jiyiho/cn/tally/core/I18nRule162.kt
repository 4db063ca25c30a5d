/*
 * Puts "Latest" before group 1, copying the captured text without formatting.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule162 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Latest ${m.groupValues[1]}"
}
