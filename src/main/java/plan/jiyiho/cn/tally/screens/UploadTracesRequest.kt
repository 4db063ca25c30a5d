/*
 * Asks for consent before anonymously uploading a list of trace samples that is fixed at
 * construction. Invoking it opens a modal whose title and text state the number of candidates.
 * Confirming closes the modal first and then passes the scope, the shared uploading and result
 * states, the app version, the context and the candidates to AutoLogScreenUpload. Cancelling only
 * closes the modal.
 */
package plan.jiyiho.cn.tally.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import plan.jiyiho.cn.tally.Modal
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.notify.AutoTrace

internal class UploadTracesRequest(
    private val nav: Nav,
    private val candidates: List<AutoTrace>,
    private val scope: CoroutineScope,
    private val uploading: MutableState<Boolean>,
    private val uploadResult: MutableState<String?>,
    private val appVersion: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The count shown in the dialog and the list that gets uploaded both come from the same
        // candidates, so they always agree.
        nav.ask(
            Modal(
                title = "匿名上传 ${candidates.size} 条样本？",
                description = "将把最近 24 小时内尚未上传的 ${candidates.size} 条疑似账单样本发送到服务器。手机号、卡号、订单号与邮箱已在本机去除；样本可能仍含商户名或称呼，请只在你愿意分享时上传。不会发送账户、设备标识、账本或云同步码。服务器只保留用于限流的日哈希，不保存原始 IP。",
                confirmLabel = "匿名上传",
                onCancel = { nav.modal = null },
                onConfirm = {
                    nav.modal = null
                    AutoLogScreenUpload(scope, uploading, uploadResult, appVersion, context, candidates)
                },
            )
        )
    }
}
