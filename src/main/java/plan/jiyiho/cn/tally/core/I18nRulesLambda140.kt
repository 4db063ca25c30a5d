/*
 * Builds a savings-goal warning in which plural formats group one, and a separate exact check for
 * "1" picks "it" over "them", so "2" gives "them".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda140 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "This account still has " + plural(m.groupValues[1], "savings goal", "savings goals") +
            (if (m.groupValues[1] == "1") ". Deleting the account deletes it too." else ". Deleting the account deletes " +
                "them too.")
}
