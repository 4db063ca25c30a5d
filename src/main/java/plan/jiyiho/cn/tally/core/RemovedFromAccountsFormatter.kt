/*
 * Gives a suffix that starts with a colon, so the result reads as a continuation of earlier text;
 * group 1 is the account count.
 */
package plan.jiyiho.cn.tally.core

internal object RemovedFromAccountsFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = ": removed from " + m.groupValues[1] + " accounts"
}
