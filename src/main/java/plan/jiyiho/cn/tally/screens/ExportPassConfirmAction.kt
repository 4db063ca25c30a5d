/*
 * Confirms a passphrase-protected backup export: it validates both entries, clears them and closes
 * the overlay at once, then in a coroutine seals the backup, parks the name and bytes in shared
 * state and opens the save dialog.
 */
package plan.jiyiho.cn.tally.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.ToastTone

/**
 * 备份导出的“开始备份”：
 *  1. 口令校验（≥8 位且两次一致）；不过 → 警告 toast；
 *  2. 通过 → 清空口令、关掉备份覆盖层，再把 `sealedBackup` 的**字节**递给保存器；
 *  3. 生成失败时弹错误 toast。
 */
internal class ExportPassConfirmAction(
    private val nav: Nav,
    private val scope: CoroutineScope,
    private val exportPassState: MutableState<String>,
    private val exportAgainState: MutableState<String>,
    private val sealedSaver: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingSaveState: MutableState<Pair<String, ByteArray>?>,
) : () -> Unit {
    private var exportPass by exportPassState
    private var exportAgain by exportAgainState
    private var pendingSave by pendingSaveState

    override fun invoke() {
        // E.g. "abcdefgh" entered twice passes; seven characters or a mismatched repeat shows a
        // warning and leaves both fields untouched.
        if (exportPass.length < 8 || exportPass != exportAgain) {
            nav.say("口令至少 8 位，且两次要一致", ToastTone.WARNING); return
        }
        // Copies the passphrase before clearing state so the coroutine still has it.
        val pass = exportPass; exportPass = ""; exportAgain = ""
        nav.backupOverlay = Nav.BackupOverlay.NONE
        scope.launch {
            val name = Sync.suggestedBackupName()
            try {
                val sealed = Sync.sealedBackup(pass)
                // Set before the picker opens, so the bytes are already in state by then.
                pendingSave = name to sealed
                sealedSaver.launch(name)
            } catch (e: Exception) {
                // On failure the overlay stays closed and both entries are already cleared.
                nav.say("备份生成失败：${e.message ?: "加密没跑通"}，本机账本未改动", ToastTone.DANGER)
            }
        }
    }
}
