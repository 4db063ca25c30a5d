package plan.jiyiho.cn.tally.data

import android.content.Context

import plan.jiyiho.cn.tally.core.Snapshot

/** 读取本机上次同步确认的基线。 */
suspend fun loadBase(ctx: Context, code: String): Snapshot? = SyncBase.load(ctx, code)
