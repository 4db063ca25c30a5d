package plan.jiyiho.cn.tally.core

/**
 * 冲突裁决结果。
 *
 * [Ok] 携带合并产物，[keptForReferences] 为因被引用而保留的条目 key；
 * [Rejected] 携带拒绝原因。
 */
sealed class MergeResult {
    data class Ok(val snapshot: Snapshot, val keptForReferences: List<String>) : MergeResult()

    /**
     * Rejected may carry several reasons; Ok carries the merged snapshot.
     */
    data class Rejected(val reasons: List<String>) : MergeResult()
}
