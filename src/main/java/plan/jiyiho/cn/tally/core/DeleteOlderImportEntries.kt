/*
 * Builds the delete confirmation for a batch imported by an older version, taking the entry count
 * from the match's first capture group and warning that the amounts it applied to balances are
 * rolled back.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val DeleteOlderImportEntries: (MatchResult) -> String = { m ->
    "Deletes only the ${m.groupValues[1]} entries from this import and removes them " +
        "from activity, reports, and budgets. This batch was imported by an older version " +
        "and still affects account balances, so deleting it rolls back the amounts it " +
        "originally applied. Your own entries and other imports are untouched. This can't " +
        "be undone."
}
