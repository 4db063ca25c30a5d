/*
 * Inserts group 1 unchanged between the validation-failure prefix and the unchanged-ledger
 * sentence.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule109 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "The cloud copy failed validation: " + m.groupValues[1] + ". Local ledger unchanged."
}
