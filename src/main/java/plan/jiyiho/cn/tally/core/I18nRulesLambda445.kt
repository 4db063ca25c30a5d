/*
 * Produces the English multi-currency notice, inserting the captured currency as the only one
 * totals are shown in.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda445 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "This month includes multiple currencies. Totals are shown in ${m.groupValues[1]} only; currencies are not converted or summed."
    }
}
