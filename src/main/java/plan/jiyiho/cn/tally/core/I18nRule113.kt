/*
 * Inserts group 1 unchanged between "Both sides changed" and "items".
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule113 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "Both sides changed " + m.groupValues[1] + " items"
}
