/*
 * Predicate object that hands each existing and remote settings pair to Merge.mergeSettingSame.
 */
package plan.jiyiho.cn.tally.core

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object MergeMergeSettingsDecision1 : (Any?, Any?) -> Boolean {
    override fun invoke(existing: Any?, remote: Any?): Boolean = Merge.mergeSettingSame(existing, remote)
}
