/*
 * Puts group 1 into a message that refuses to change the due date of an installment that is
 * already paid.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules369 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installment ${(m.groupValues[1])} is already paid; its due date can't change"
}
