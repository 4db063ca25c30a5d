/*
 * Names a monthly day: a group 1 of "5" gives "Day 5 of each month".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule16 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Day ${m.groupValues[1]} of each month"
}
