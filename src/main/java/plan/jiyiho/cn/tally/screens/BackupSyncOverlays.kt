/*
 * Hosts every backup and sync dialog in one composable. Each dialog is visible only while
 * nav.backupOverlay holds its value. The exception is restore, which shows while a pending import
 * exists. One CreateDocument launcher serves both the export dialog and the clear-data export:
 * callers store a name and its bytes in pendingSave, then launch it, and the result callback
 * writes the bytes off the main thread. PICK_IMPORT opens no dialog. An effect clears the overlay
 * and starts the file picker, and the picked file feeds pendingImport. Each dialog's state is
 * remembered here, so it persists while the dialog is closed.
 */
package plan.jiyiho.cn.tally.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.core.ClearSelection
import plan.jiyiho.cn.tally.core.MergeSide
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.BtnTone
import plan.jiyiho.cn.tally.ui.Button
import plan.jiyiho.cn.tally.ui.CenterDialog
import plan.jiyiho.cn.tally.ui.CheckRow
import plan.jiyiho.cn.tally.ui.Chip
import plan.jiyiho.cn.tally.ui.Field
import plan.jiyiho.cn.tally.ui.Muted
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.ui.Text
import plan.jiyiho.cn.tally.ui.ToastTone
import plan.jiyiho.cn.tally.ui.s
import plan.jiyiho.cn.tally.ui.theme.Space
import plan.jiyiho.cn.tally.ui.theme.Type

/**
 * 备份与同步的弹层：加密导出、选文件恢复、绑定云端、删除云端、清除数据与同步冲突。打开哪个由
 * [Nav.backupOverlay] 决定；导出和恢复用系统的新建文档 / 打开文档。
 */
@Composable
fun BackupSyncOverlays(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val overlay = nav.backupOverlay
    val close = CloseExportOverlayAction(nav)

    // 加密导出：先生成，再让用户选存放位置。
    val pendingSave = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    // The pending export is taken and cleared first, so a cancelled save drops it. A later save
    // also cannot pick up stale bytes.
    val sealedSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val pending = pendingSave.value
        pendingSave.value = null
        if (uri == null || pending == null) return@rememberLauncherForActivityResult
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // The result is true only when an output stream opened and the bytes were written.
                // A null stream or any exception gives false.
                runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(pending.second) } != null }.getOrDefault(false)
            }
            if (ok) nav.say("备份已保存：${pending.first}", ToastTone.SUCCESS) else nav.say("备份没能写进这个位置", ToastTone.DANGER)
        }
    }
    // The export passphrase fields are remembered across openings, and nothing in this composable
    // clears them.
    val exportPass = remember { mutableStateOf("") }
    val exportAgain = remember { mutableStateOf("") }
    CenterDialog(
        overlay == Nav.BackupOverlay.EXPORT_SEALED, "导出加密备份",
        "账户、账单、分类、标签与设置一起打包，用口令加密。口令忘了就打不开，请记好。", close,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Field("口令") { ExportPassField(exportPass) }
            Field("再输一遍") { ExportAgainField(exportAgain) }
            Button("导出", ExportPassConfirmAction(nav, scope, exportPass, exportAgain, sealedSaver, pendingSave), Modifier.fillMaxWidth())
        }
    }

    // 恢复：选文件，读出来，再输口令确认。
    val importPass = remember { mutableStateOf("") }
    val importAck = remember { mutableStateOf(false) }
    val importErr = remember { mutableStateOf<String?>(null) }
    val pendingImport = remember { mutableStateOf<PendingImport?>(null) }
    // Cancelling the picker gives a null uri and does nothing. A picked file is read in a
    // coroutine by importPickedFile.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importPickedFile(nav, context, uri, importPass, importAck, importErr, pendingImport) }
    }
    // The overlay is reset before launching, so this request opens the picker only once and no
    // dialog is left matching the value. A launch failure becomes a danger toast.
    LaunchedEffect(overlay) {
        if (overlay == Nav.BackupOverlay.PICK_IMPORT) {
            nav.backupOverlay = Nav.BackupOverlay.NONE
            runCatching { picker.launch(arrayOf("*/*")) }.onFailure { nav.say("打不开文件选择", ToastTone.DANGER) }
        }
    }
    val pi = pendingImport.value
    // This dialog is driven by pendingImport, not by the overlay. Dismissing it clears the pending
    // file.
    CenterDialog(pi != null, "从备份恢复", pi?.name, ClearPendingImport(pendingImport)) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            // A passphrase is asked for only when the picked file is a container.
            if (pi?.container == true) Field("备份口令") { ImportPassInput(importPass) }
            CheckRow(importAck.value, ImportAckChanged(importAck), "我明白恢复会用这份备份替换本机账本")
            importErr.value?.let { Text(it, color = s.expense, fontSize = Type.sm) }
            Button("恢复", ImportConfirm(scope, pendingImport, importPass, importErr, importAck, nav), Modifier.fillMaxWidth())
        }
    }

    // 绑定云端同步码。
    val bindDraft = remember { mutableStateOf("") }
    CenterDialog(overlay == Nav.BackupOverlay.BIND_CODE, "绑定云端", "输入另一台设备上的同步码，两边的账本会合并。", close) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            BindDraftField(bindDraft)
            // A blank code keeps the button disabled.
            Button("绑定", BindSubmit(scope, bindDraft, nav), Modifier.fillMaxWidth(), enabled = bindDraft.value.isNotBlank())
        }
    }

    // 删除云端那份。
    val deleteAck = remember { mutableStateOf(false) }
    // The same action serves both the dialog's dismissal and the Cancel button, so both paths
    // behave alike.
    val cancelDelete = DeleteAckCancel(nav, deleteAck)
    CenterDialog(overlay == Nav.BackupOverlay.DELETE_CLOUD, "删除云端数据", "云端那份加密账本会被删掉，本机账本不受影响。", cancelDelete) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            CheckRow(deleteAck.value, DeleteAckSetter(deleteAck), "我明白删除后其他设备无法再从云端同步")
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                Button("取消", cancelDelete, tone = BtnTone.GHOST)
                // Deleting stays disabled until the acknowledgement box is ticked.
                Button("删除", DeleteAckConfirm(nav, scope, deleteAck), Modifier.weight(1f), tone = BtnTone.DANGER, enabled = deleteAck.value)
            }
        }
    }

    // 清除数据：可先导出一份。
    val clearPick = remember { mutableStateOf(ClearSelection()) }
    val clearAck = remember { mutableStateOf(false) }
    val clearBusy = remember { mutableStateOf(false) }
    val clearExportOpen = remember { mutableStateOf(false) }
    val clearExportPass = remember { mutableStateOf("") }
    val clearExportAgain = remember { mutableStateOf("") }
    val clearExportBusy = remember { mutableStateOf(false) }
    // Each opening of the clear dialog starts with a fresh selection and an unticked
    // acknowledgement. The export fields inside it are not reset.
    LaunchedEffect(overlay) {
        if (overlay == Nav.BackupOverlay.CLEAR_DATA) { clearPick.value = ClearSelection(); clearAck.value = false }
    }
    CenterDialog(overlay == Nav.BackupOverlay.CLEAR_DATA, "清除数据", "选要清除的内容，清除后无法撤销。", ClearBusyDismiss(nav, clearBusy)) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            val sel = clearPick.value
            CheckRow(sel.demo, ClearPickFirst(clearPick), "示例数据")
            CheckRow(sel.accounts, ClearPickSecond(clearPick), "账户与账单")
            // Choosing accounts also shows bills as checked, since the accounts option covers
            // accounts and their bills.
            CheckRow(sel.transactions || sel.accounts, ClearPickThird(clearPick), "账单")
            CheckRow(sel.categoriesAndTags, ClearPickToggleAction(clearPick), "分类与标签")
            Rule()
            ClearExportSection(
                nav, scope, sealedSaver, pendingSave, clearExportOpen, clearExportPass, clearExportAgain, clearExportBusy,
                clearExportPass.value.isNotEmpty() && clearExportAgain.value.isNotEmpty() && clearExportPass.value != clearExportAgain.value,
            )
            Rule()
            CheckRow(clearAck.value, ClearAckToggle(clearAck), "我明白清除后无法撤销")
            // The action receives sel.effective rather than the raw selection. The button needs
            // something selected, the acknowledgement, and no clear already running.
            Button(
                if (clearBusy.value) "正在清除…" else "清除所选",
                ClearConfirmAction(sel.effective, scope, clearAck, clearBusy, nav),
                Modifier.fillMaxWidth(), tone = BtnTone.DANGER,
                enabled = sel.any && clearAck.value && !clearBusy.value, busy = clearBusy.value,
            )
        }
    }

    // 同步冲突：逐项选本机或云端，或整份取一边。
    val view = Sync.view
    // The picks are keyed on view.plan, so a new merge plan starts with no choices.
    val picks = remember(view.plan) { mutableStateMapOf<String, MergeSide>() }
    // Dismissing closes the overlay and also tells Sync to drop the conflict.
    CenterDialog(overlay == Nav.BackupOverlay.SYNC_CONFLICT, "同步冲突", view.message.ifBlank { "本机和云端都改过，选一边为准。" }, { close(); Sync.dismissConflict() }) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
            Muted("本机第 ${view.localRevision} 版 · 云端第 ${view.remoteRevision} 版")
            val conflicts = view.plan?.conflicts.orEmpty()
            conflicts.forEach { c ->
                Rule()
                Text(conflictLabel(c), fontSize = Type.body)
                if (c.subtitle.isNotBlank()) Muted(c.subtitle)
                c.fields.forEach { f -> Muted("${f.label}：${f.localText} → ${f.remoteText}") }
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                    // A conflict the user has not touched counts as local. This matches the
                    // default used when building choices below.
                    Chip("本机", picks[c.key] != MergeSide.REMOTE, { picks[c.key] = MergeSide.LOCAL })
                    Chip("云端", picks[c.key] == MergeSide.REMOTE, { picks[c.key] = MergeSide.REMOTE })
                }
            }
            // Every conflict gets a side. With three conflicts where only the second was set to
            // remote, the result is LOCAL, REMOTE, LOCAL.
            val choices = conflicts.associate { it.key to (picks[it.key] ?: MergeSide.LOCAL) }
            Button("按所选合并", {
                scope.launch {
                    // The dialog closes only if Sync has left the CONFLICT phase. If the merge
                    // hits a conflict again, it stays open showing the new view.
                    Sync.applyMergeChoices(choices, upload = view.intent == Sync.MergeIntent.UPLOAD)
                    if (Sync.view.phase != Sync.Phase.CONFLICT) close()
                }
            }, Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s2)) {
                // The overlay is closed before the coroutine resolves the conflict, so the dialog
                // disappears at once.
                Button("以本机为准", { nav.backupOverlay = Nav.BackupOverlay.NONE; scope.launch { resolveKeepLocal() } }, Modifier.weight(1f))
                Button("以云端为准", { nav.backupOverlay = Nav.BackupOverlay.NONE; scope.launch { resolveTakeRemote() } }, Modifier.weight(1f), tone = BtnTone.GHOST)
            }
        }
    }
}
