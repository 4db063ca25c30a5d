/*
 * Expands a match into a long notice shown before uploading, with group 1's text as the sample
 * count.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule152 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "This sends ${m.groupValues[1]} suspected-bill samples from the last 24 hours that " +
            "have not been uploaded yet. Phone numbers, card numbers, order numbers and emails are " +
            "already removed on this device, but a sample may still contain a merchant name or a form " +
            "of address, so share only what you are comfortable with. Accounts, device IDs, the " +
            "ledger and the cloud sync code are never sent."
}
