/*
 * Confirms an anonymous upload of group 1's count of samples and thanks the user.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule154 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Uploaded ${m.groupValues[1]} samples anonymously. Thanks for helping improve recognition."
}
