/*
 * Inserts group one as the day number in a monthly repayment phrase.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda133 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Repayment on day " + m.groupValues[1] + " of each month"
}
