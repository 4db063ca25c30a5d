/*
 * Builds a confirmation that covers both transactions and accounts, quoting capture group 1; a
 * match with no group 1 makes groupValues throw IndexOutOfBoundsException.
 */
package plan.jiyiho.cn.tally.core

internal object DeleteConfirmationTransactionsAndAccounts : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = "I understand: deleting \u201c" + m.groupValues[1] +
        "\u201d removes it from the transactions and accounts that use it; amounts and categories stay unchanged."
}
