/*
 * Shows a danger-styled confirmation modal before discarding every pending draft. Nothing is
 * cleared unless the user confirms, and both cancel and confirm close the modal.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoDraft
import plan.jiyiho.cn.tally.notify.AutoEntry

internal class IgnoreAllConfirm(
    private val nav: Nav,
    private val drafts: List<AutoDraft>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        nav.ask(
            Modal(
                title = "忽略全部待确认？",
                description = "这会把 ${drafts.size} 笔还没有入账的识别结果全部清掉；已经保存进账本的交易不受影响。",
                confirmLabel = "全部忽略",
                danger = true,
                onCancel = { nav.modal = null },
                onConfirm = {
                    AutoEntry.clear(context)
                    nav.modal = null
                    nav.say("已清空待确认记录")
                },
            ),
        )
    }
}
