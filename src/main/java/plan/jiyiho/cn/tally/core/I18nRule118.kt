/*
 * Inserts group 1 as the revision being fetched, and the text ends with an ellipsis character.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule118 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Fetching cloud revision " + m.groupValues[1] + " for item-by-item comparison\u2026"
}
