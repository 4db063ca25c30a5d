/*
 * Builds the confirmation for deleting an import batch, inserting a regex match's first capture
 * group as the entry count.
 */
package plan.jiyiho.cn.tally.core

import kotlin.text.MatchResult

private val DeleteImportEntries: (MatchResult) -> String = { m ->
    "Deletes only the ${m.groupValues[1]} entries from this import and removes them " +
        "from activity, reports, and budgets. Account balances stay as they are. Your own " +
        "entries and other imports are untouched. This can't be undone."
}
