/*
 * Restores from the pending import's bytes with the entered passphrase and publishes the result.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.ToastTone

// -------- 三、导入确认 --------
internal suspend fun importBackupRestore(pi: PendingImport, nav: Nav, importPass: MutableState<String>, importError: MutableState<String?>, pendingImport: MutableState<PendingImport?>) {
    val msg = Sync.restoreFrom(pi.bytes, pi.container, importPass.value)
    importError.value = msg
    // A null message means success: only then is the pending import cleared and a toast shown.
    if (null == msg) {
        pendingImport.value = null
        nav.say("已按这份备份恢复本机账本", ToastTone.SUCCESS)
    }
}
