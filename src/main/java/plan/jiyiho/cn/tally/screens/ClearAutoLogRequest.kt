/*
 * Asks for confirmation through a danger-styled modal before clearing the auto-recognition log.
 * Confirming clears it through AutoLog, closes the modal and shows a message. Cancelling only
 * closes the modal.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoLog

internal class ClearAutoLogRequest(
    private val nav: Nav,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        nav.ask(
            Modal(
                title = "清空识别记录？",
                description = "只会删掉本机的识别日志，不会动已写入账本的交易，也不会影响待确认的自动记账。清空后无法恢复。",
                confirmLabel = "清空", danger = true,
                onCancel = { nav.modal = null },
                onConfirm = { AutoLog.clear(context); nav.modal = null; nav.say("已清空识别记录") },
            )
        )
    }
}
