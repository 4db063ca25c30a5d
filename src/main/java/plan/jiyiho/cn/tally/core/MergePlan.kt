package plan.jiyiho.cn.tally.core

/**
 * 两份 Snapshot 的三方合并计划。
 *
 * - [base]：共同祖先快照，可能缺失。
 * - [local] / [remote]：本机与远端快照，[remoteRevision] 为远端版本号。
 * - [conflicts]：需要用户裁决的冲突条目。
 * - [keptForReferences]：因被引用而保留的条目 key。
 */
data class MergePlan(
    val base: Snapshot?,
    val local: Snapshot,
    val remote: Snapshot,
    val remoteRevision: Long,
    val conflicts: List<MergeConflict>,
    val counts: MergeCounts,
    val keptForReferences: List<String> = emptyList(),
) {
    /** 是否拿到了共同祖先快照。 */
    val baseAvailable: Boolean get() = base != null

    /** 是否存在冲突。 */
    val hasConflicts: Boolean get() = conflicts.isNotEmpty()

    /** 冲突条目 key 集。 */
    val conflictKeys: Set<String> get() = conflicts.mapTo(HashSet()) { it.key }
}
