/*
 * A sync decision: push from a base revision, pull, skip with a reason, or a revision conflict.
 */
package plan.jiyiho.cn.tally.core

sealed class SyncPlan {
    data class Push(val baseRevision: Long) : SyncPlan()
    object Pull : SyncPlan()
    data class Noop(val reason: String) : SyncPlan()
    data class Conflict(val localRevision: Long, val remoteRevision: Long) : SyncPlan()
}
