/*
 * Counts income entries put into liability accounts; the wording is singular only when group 1 is
 * exactly "1", so "2" gives "entries went".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules358 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String {
        val n = m.groupValues[1]
        return "" + n + " income " + (if (n == "1") "entry went" else "entries went") + " into liability accounts"
    }
}
