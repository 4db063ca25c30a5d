/*
 * Puts group 1's confirmed count after a fixed anonymous-samples label.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule151 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Anonymous samples · ${m.groupValues[1]} confirmed, waiting"
}
