/*
 * Summarises group 1 through en, raw group 2, and the group 3 count with a pluralised noun.
 */
package plan.jiyiho.cn.tally.core

internal object TransactionSummaryLabel : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        // Only the exact text "1" is singular; "0" or "01" give "transactions".
        val suffix = if (m.groupValues[3] == "1") "transaction" else "transactions"
        return "${en(m.groupValues[1])} · ${m.groupValues[2]} · " +
            "${m.groupValues[3]} $suffix"
    }
}
