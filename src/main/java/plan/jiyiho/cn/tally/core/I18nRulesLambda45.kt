/*
 * Renders a captured count as an English phrase ending in "setting" or "settings".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda45 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        val n = m.groupValues[1]
        // Only the exact string "1" is singular, so "0" gives "0 settings" and "01" gives "01
        // settings".
        return "$n ${if (n == "1") "setting" else "settings"}"
    }
}
