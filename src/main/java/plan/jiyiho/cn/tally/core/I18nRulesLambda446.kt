/*
 * Produces the English AI-suggestion notice, inserting the first captured group as the number of
 * entries.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda446 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "AI suggested ${m.groupValues[1]} entries and filled them in below; tap a checked tag to turn off that suggestion."
    }
}
