/*
 * Places group 1 inside the parenthesised revision note of the upload message.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule108 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Uploaded to cloud (revision " + m.groupValues[1] + ")"
}
