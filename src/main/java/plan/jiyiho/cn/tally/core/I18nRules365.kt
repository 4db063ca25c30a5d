/*
 * Reports group 1 as the amount by which the ledger owes less than the installment plan.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules365 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "The ledger owes ${(m.groupValues[1])} less than the installment plan"
}
