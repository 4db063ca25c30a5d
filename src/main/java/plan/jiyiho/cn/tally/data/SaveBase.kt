package plan.jiyiho.cn.tally.data

import android.content.Context

import plan.jiyiho.cn.tally.core.Snapshot

/** 把确认的基线落盘。 */
suspend fun saveBase(ctx: Context, code: String, revision: Long, snapshot: Snapshot) =
    SyncBase.save(ctx, code, revision, snapshot)
