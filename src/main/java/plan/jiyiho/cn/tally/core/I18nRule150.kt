/*
 * States how many remain before the automatic upload, using group 1's text.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule150 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} more until the automatic upload."
}
