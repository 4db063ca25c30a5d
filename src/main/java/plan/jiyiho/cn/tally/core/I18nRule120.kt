/*
 * Appends group 1, after passing it through en, to the integrity-failure message.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule120 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "The merged result failed the integrity check; this device was not changed: " +
            en(m.groupValues[1])
}
