/*
 * Quotes group 1 and says that plain JSON needs no passphrase, yet restoring replaces the whole
 * ledger.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule103 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "\u201c" + m.groupValues[1] +
            "\u201d is plain JSON and needs no passphrase, but restoring still replaces the whole ledger."
}
