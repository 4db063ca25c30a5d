/*
 * Says that the installment numbered by group 1 is already paid, so its amount can't change.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules367 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installment ${(m.groupValues[1])} is already paid; its amount can't change"
}
