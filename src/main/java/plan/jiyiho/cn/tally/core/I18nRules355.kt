/*
 * Builds a due-soon notice whose noun plural depends on the exact text of group 1: only "1" drops
 * the s, so "01" still reads installments.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules355 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String {
        val n = m.groupValues[1]
        return "" + n + " installment" + (if (n == "1") "" else "s") + " due soon. Tap one to view the original purchase and pay."
    }
}
