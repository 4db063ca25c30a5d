/*
 * Inserts group one as the day number in a monthly starting-day phrase.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda132 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "From day " + m.groupValues[1] + " of each month"
}
