/*
 * Builds an English category summary whose first word depends on group 1, while groups 2 to 4 fill
 * the category, disabled and tag counts.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda51 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        // Only a group 1 equal to "支出" gives "Expense", and every other value, including an empty
        // one, gives "Income".
        return "${if (m.groupValues[1] == "支出") "Expense" else "Income"}: ${m.groupValues[2]} categories (${m.groupValues[3]} disabled) · ${m.groupValues[4]} tags · tap a title to expand"
    }
}
