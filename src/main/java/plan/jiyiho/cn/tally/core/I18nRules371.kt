/*
 * Puts match group 1 into a message saying that installment's amount is invalid.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules371 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "The amount for installment ${(m.groupValues[1])} is invalid"
}
