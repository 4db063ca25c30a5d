/*
 * Builds the cloud-sync settings group and branches on Store.syncState. With no state it offers
 * creating a sync space or binding an existing code. With state it shows the code and rows to
 * upload, download, sync now, toggle auto-push, unbind and delete the cloud copy. Network actions
 * run as coroutines, while binding and cloud deletion open overlays through nav.backupOverlay. Any
 * non-blank Sync.view.message is shown below either branch.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.ToggleRow
import plan.jiyiho.cn.tally.ui.Rule
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.data.Store
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Column
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.ui.Muted

@Composable
internal fun SettingsCloudSyncItem(
  nav: Nav,
) {
    SettingsSection("云同步") { CloudSyncBody(nav) }
}

/** 云同步一组:未绑定时开启或绑定;已绑定时同步码、上传、下载、自动上传、解绑与删除云端。 */
@Composable
internal fun CloudSyncBody(nav: Nav) {
    // The scope comes from rememberCoroutineScope, so launched sync work is cancelled when this
    // group leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val state = Store.syncState
    Column {
        // A null syncState means no space is bound, so every row in the else branch can read
        // fields of a non-null state.
        if (state == null) {
            SettingsNavRow("cloud", "开启云同步", "生成同步码，账本加密后存到云端", "", { Sync.createSpace() })
            Rule()
            SettingsNavRow("repeat", "绑定已有同步码", "", "", { nav.backupOverlay = Nav.BackupOverlay.BIND_CODE })
        } else {
            SettingsNavRow(null, "同步码", state.code, "复制", copySyncCode(context, nav, state))
            Rule()
            // Each suspend call is launched rather than awaited, so the click handler returns at
            // once.
            SettingsNavRow("upload", "上传到云端", "", "", { scope.launch { uploadSync() } })
            Rule()
            SettingsNavRow("download", "从云端下载", "", "", { scope.launch { downloadSync() } })
            Rule()
            SettingsNavRow("repeat", "立即同步", "", "", { scope.launch { refreshSync() } })
            Rule()
            // The switch shows state.autoPush, and the new value is passed to setAutoPush inside
            // the scope.
            ToggleRow("自动上传", state.autoPush, { on -> scope.launch { setAutoPush(on) } })
            Rule()
            SettingsNavRow(null, "解绑", "云端那份保留", "", { scope.launch { unbindSync(nav) } })
            Rule()
            SettingsNavRow("trash", "删除云端数据", "", "", { nav.backupOverlay = Nav.BackupOverlay.DELETE_CLOUD })
        }
        // The message is checked outside the branch, so it shows whether or not a space is bound.
        if (Sync.view.message.isNotBlank()) Muted(Sync.view.message)
    }
}
