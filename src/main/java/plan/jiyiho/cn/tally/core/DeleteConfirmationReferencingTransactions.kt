/*
 * Has the same confirmation shape as the accounts variant but names referencing transactions; the
 * name from group 1 is inserted as it stands.
 */
package plan.jiyiho.cn.tally.core

internal object DeleteConfirmationReferencingTransactions : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "I understand: deleting \u201c" + m.groupValues[1] +
        "\u201d removes it from referencing transactions; amounts and categories stay unchanged."
}
