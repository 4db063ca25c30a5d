/*
 * Asks whether to upload group 1's count of samples anonymously.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule153 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Upload ${m.groupValues[1]} samples anonymously?"
}
