/*
 * Passes group 1 through en before placing it between the failure prefix and the suffix.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule106 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Backup failed: " + en(m.groupValues[1]) + ". Local ledger unchanged."
}
