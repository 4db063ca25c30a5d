/*
 * Builds an English entry count by passing the first captured group and both noun forms to plural.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda444 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return plural(m.groupValues[1], "entry", "entries")
    }
}
