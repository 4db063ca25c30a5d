/*
 * Uses group 1 as the single revision that both sides share in the nothing-to-upload message.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule116 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "This device and the cloud are both at revision " + m.groupValues[1] + "; nothing to upload"
}
