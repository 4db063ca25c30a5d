package plan.jiyiho.cn.tally.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.ToastTone

/**
 * Confirm action of the clear-account export: demands a strong passphrase
 * (≥8 chars + confirmed), builds the sealed backup, and only closes the sheet
 * once the backup is in hand and the saver has been opened.
 */
internal class ClearExportConfirm(
    private val nav: Nav,
    private val scope: CoroutineScope,
    private val clearExportPass: MutableState<String>,
    private val clearExportAgain: MutableState<String>,
    private val clearExportBusy: MutableState<Boolean>,
    private val sealedSaver: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSave: MutableState<Pair<String, ByteArray>?>,
    private val clearExportOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (clearExportPass.value.length < 8 || clearExportPass.value != clearExportAgain.value) {
            nav.say("口令至少 8 位，且两次要一致", ToastTone.WARNING)
            return
        }
        // Captured before launching so the backup uses the passphrase as typed, even though the
        // fields are cleared later.
        val pass = clearExportPass.value
        clearExportBusy.value = true
        scope.launch {
            try {
                val name = Sync.suggestedBackupName()
                pendingSave.value = name to Sync.sealedBackup(pass)
                // The fields are cleared and the sheet closed only after the backup was built; on
                // failure both stay as they are, so the user can retry.
                clearExportPass.value = ""
                clearExportAgain.value = ""
                clearExportOpen.value = false
                // The backup is kept pending until the user picks where to save it.
                sealedSaver.launch(name)
            } catch (e: Exception) {
                nav.say("备份生成失败：${e.message ?: "加密没跑通"}，本机账本未改动", ToastTone.DANGER)
            } finally {
                // Runs on success and failure alike, so the busy flag never stays set.
                clearExportBusy.value = false
            }
        }
    }
}
