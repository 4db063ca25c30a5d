/*
 * Puts group 1's text before a fixed batch sentence, with no plural handling.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule149 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "${m.groupValues[1]} samples per batch; the rest go in the next one."
}
