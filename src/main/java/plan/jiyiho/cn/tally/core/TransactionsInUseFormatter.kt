/*
 * Starts with capture group 1 and then adds a default-category note after a middle dot.
 */
package plan.jiyiho.cn.tally.core

internal object TransactionsInUseFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = m.groupValues[1] + " transactions in use \u00b7 Default category"
}
