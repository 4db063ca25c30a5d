/*
 * Builds a deletion message with group one in quotes, then passes group two and group three to
 * plural, each with its singular and plural nouns.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda135 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Deleted “" + m.groupValues[1] + "”, its " + plural(m.groupValues[2], "transaction", "transactions") + " and " +
            plural(m.groupValues[3], "savings goal", "savings goals")
}
