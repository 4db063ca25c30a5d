/*
 * Builds an English summary using group 1 as the category count and group 2 as the tag count.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda50 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String {
        return "${m.groupValues[1]} categories · ${m.groupValues[2]} tags · drag to reorder"
    }
}
