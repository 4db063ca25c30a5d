/*
 * Joins groups 1 to 5, in order, as accounts, transactions, active count, categories and tags,
 * separated by middle dots.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule110 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        m.groupValues[1] + " accounts \u00b7 " + m.groupValues[2] + " transactions (" +
            m.groupValues[3] + " active) \u00b7 " + m.groupValues[4] + " categories \u00b7 " +
            m.groupValues[5] + " tags"
}
