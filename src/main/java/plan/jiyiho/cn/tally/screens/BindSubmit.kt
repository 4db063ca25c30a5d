/*
 * Submit action for the bind form, passed wherever a no-argument callback is expected.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.ToastTone

/** 用输入的绑定码接入云端；成功后清空输入并关窗，失败时提示原因。 */
internal class BindSubmit(
    private val scope: CoroutineScope,
    private val bindDraft: MutableState<String>,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        // The code is captured before launching, so edits made while the request runs do not
        // change what is sent.
        val code = bindDraft.value
        scope.launch {
            Sync.bind(code)
            // Success is judged by Sync.bound() after the call returns, not by a result from bind
            // itself.
            if (Sync.bound()) {
                bindDraft.value = ""
                nav.backupOverlay = Nav.BackupOverlay.NONE
                nav.say("已绑定云端", ToastTone.SUCCESS)
            } else nav.say(Sync.view.message, ToastTone.DANGER)
        }
    }
}
