/*
 * Builds an English label by passing the captured count and both phrase forms to plural.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda443 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return plural(m.groupValues[1], "day with entries", "days with entries")
    }
}
