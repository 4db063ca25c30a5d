package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.SyncState

/**
 * sync.code is read each time the callback runs, not when it is built.
 */
fun copySyncCode(ctx: Context, nav: Nav, sync: SyncState): () -> Unit = {
    copyToClipboard(ctx, nav, sync.code)
}
