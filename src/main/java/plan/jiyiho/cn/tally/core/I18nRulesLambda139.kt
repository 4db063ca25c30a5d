/*
 * Picks the wording by exact string match, so "1" gives the singular text and anything else, such
 * as "2", "0" or "01", gives the plural text.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda139 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        if (m.groupValues[1] == "1")
            "Savings goal: 1 (with its deposits) — deleted together"
        else
            "Savings goals: " + m.groupValues[1] + " (with their deposits) — deleted together"
}
