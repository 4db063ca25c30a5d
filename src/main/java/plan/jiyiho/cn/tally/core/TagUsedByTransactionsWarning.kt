/*
 * Builds a deletion warning that inserts group 1 as the active-transaction count; the wording
 * stays plural for every value.
 */
package plan.jiyiho.cn.tally.core

internal object TagUsedByTransactionsWarning : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "This tag is used by " + m.groupValues[1] + " active transactions and will be removed from them."
}
