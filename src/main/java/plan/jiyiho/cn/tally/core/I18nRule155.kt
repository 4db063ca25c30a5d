/*
 * Explains batching above group 1's sample limit and that tapping again uploads the rest.
 */
package plan.jiyiho.cn.tally.core

internal object I18nRule155 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String =
        "When there are more than ${m.groupValues[1]} samples, uploads go in batches. Tap again to continue with the rest."
}
