/*
 * Lists paid installments from group 1, turning each ideographic comma (U+3001) into a comma and a
 * space, so 2、3 becomes 2, 3.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRules370 : (kotlin.text.MatchResult) -> kotlin.String {
    override fun invoke(m: kotlin.text.MatchResult): kotlin.String = "Installments ${(m.groupValues[1].replace("\u3001", ", "))} are already paid; their amounts can't change"
}
