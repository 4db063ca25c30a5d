/*
 * Puts group 1 into a message that refuses to remove an installment because it is already paid.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules368 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installment ${(m.groupValues[1])} is already paid and can't be removed"
}
