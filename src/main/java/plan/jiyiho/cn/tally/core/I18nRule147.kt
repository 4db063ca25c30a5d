/*
 * Wraps capture group 1 as "Upload … now"; the regex needs at least one group.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule147 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Upload ${m.groupValues[1]} now"
}
