/*
 * Puts group one in curly quotes in the message keeping an account that merged data still
 * references.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRulesLambda126 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Keeping account “" + m.groupValues[1] + "”: merged transactions or savings goals still reference it"
}
