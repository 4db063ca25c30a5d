/*
 * Builds a warning about income recorded into liability accounts, quoting group 1 after running it
 * through en; groupValues[1] throws if the regex has no capture group.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules357 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Income recorded into \u201c" + (en(m.groupValues[1])) + "\u201d or other liability accounts may be a credit card or loan repayment. A repayment isn't income; recording it as income overstates your stats."
}
