/*
 * Produces the auto-upload threshold sentence, inserting group 1's captured count as is.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule148 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Auto-upload after every ${m.groupValues[1]} confirmed samples"
}
