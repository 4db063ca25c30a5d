/*
 * Asks the user to agree before auto entry reads payment notifications. The modal requires an
 * acknowledgement before Confirm works. Confirming records the disclosure, closes the modal and
 * then runs onAccepted. Cancelling switches auto entry off and closes the modal, so onAccepted
 * runs only after agreement.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context
import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoEntry

/**
 * 自动记账的说明与同意：同意后记下已告知并调用 [onAccepted]；不同意则关掉自动记账。
 */
fun askAutoEntryDisclosure(nav: Nav, context: Context, onAccepted: () -> Unit) {
    nav.ask(
        Modal(
            title = "自动记账会读取支付通知",
            description = "开启后，Tally 会在本机读取微信、支付宝、银行等应用的支付通知，识别出金额和商户，生成待确认的记录。" +
                "通知内容只在本机处理，不会上传；你确认之前，不会写进账本。可以随时在设置里关闭。",
            confirmLabel = "同意并开启",
            needsAck = true,
            ackLabel = "我已了解自动记账会读取支付类通知。",
            onCancel = {
                AutoEntry.setEnabled(context, false)
                nav.modal = null
            },
            onConfirm = {
                AutoEntry.setDisclosed(context, true)
                nav.modal = null
                onAccepted()
            },
        ),
    )
}
