/*
 * Puts group 1 into an even re-split message as the installment count.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules362 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Re-split evenly across ${(m.groupValues[1])} installments"
}
