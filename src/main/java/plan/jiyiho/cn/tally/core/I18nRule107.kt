/*
 * Puts "Backup failed: " before group 1 and, unlike the related rule, does not pass it through en.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule107 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Backup failed: " + m.groupValues[1]
}
