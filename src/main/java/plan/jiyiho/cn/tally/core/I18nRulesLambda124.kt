/*
 * Builds the merge message saying both sides match, from group one and group two through en.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda124 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Merged cloud revision " + m.groupValues[1] + " (" + en(m.groupValues[2]) + "); both sides now match"
}
