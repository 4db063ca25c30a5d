/*
 * Builds the confirmation text for deleting an account, with only group one sent to plural for
 * savings goals and the warning kept fixed.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda138 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "I understand: the account and its " + plural(m.groupValues[1], "savings goal", "savings goals") + " will disappear. " +
            "This cannot be undone in the app."
}
