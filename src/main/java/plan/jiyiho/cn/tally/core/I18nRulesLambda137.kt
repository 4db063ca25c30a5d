/*
 * Builds the confirmation text for deleting an account, sending group one to plural for
 * transactions and group two to plural for savings goals, and the closing warning is fixed text.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda137 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "I understand: the account, its " + plural(m.groupValues[1], "transaction", "transactions") + " and " +
            plural(m.groupValues[2], "savings goal", "savings goals") + " will disappear. This cannot be undone in the app."
}
