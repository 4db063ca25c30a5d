/*
 * Picks the plural by string comparison on group 1: "1" gives entry and any other text gives
 * entries.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules360 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Converted ${(m.groupValues[1])} income ${(if (m.groupValues[1] == "1") "entry" else "entries")} to repayments"
}
