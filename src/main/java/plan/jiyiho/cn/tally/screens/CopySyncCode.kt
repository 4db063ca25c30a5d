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

/** 把文字放进剪贴板并提示。 */
internal fun copyToClipboard(ctx: Context, nav: Nav, text: String) {
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
    if (clipboard == null) { nav.say("复制失败", plan.jiyiho.cn.tally.ui.ToastTone.DANGER); return }
    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Tally", text))
    nav.say("已复制")
}
