/*
 * Wraps group 1 in curly quotes, then says that a wrong passphrase leaves the local ledger
 * unchanged.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule102 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "\u201c" + m.groupValues[1] +
            "\u201d is encrypted. A wrong passphrase just fails to open it; your local ledger stays unchanged."
}
