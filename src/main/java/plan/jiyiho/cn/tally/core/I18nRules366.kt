/*
 * Works like the shortfall message but the other way round: group 1 is how much more the ledger
 * owes than the plan.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules366 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "The ledger owes ${(m.groupValues[1])} more than the installment plan"
}
