/*
 * Confirm callback that checks the import form, then launches the suspending restore in scope.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav

// -------- 三、导入确认 --------
internal class ImportConfirm(private val scope: CoroutineScope, private val pendingImport: MutableState<PendingImport?>, private val importPass: MutableState<String>, private val importError: MutableState<String?>, private val importAck: MutableState<Boolean>, private val nav: Nav) : () -> Unit {
    override fun invoke() {
        // Does nothing when no import is pending.
        val pi = pendingImport.value ?: return
        // A passphrase is needed only for a container backup; the first failed check leaves its
        // message in importError.
        if (pi.container && importPass.value.isEmpty()) { importError.value = "先输入这份备份的口令"; return }
        if (!importAck.value) { importError.value = "先勾掉上面那条确认"; return }
        // The restore is a suspend function, so it runs in scope.
        scope.launch { importBackupRestore(pi, nav, importPass, importError, pendingImport) }
    }
}
