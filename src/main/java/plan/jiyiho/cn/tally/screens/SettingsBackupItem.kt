/*
 * Builds the backup-and-restore settings group: three rows, separated by rules, that each open a
 * full-screen overlay by setting nav.backupOverlay; compact blanks every description.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.tally.ui.Rule
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Column
import plan.jiyiho.cn.tally.Nav

@Composable
internal fun SettingsBackupItem(
  nav: Nav,
) {
    SettingsSection("备份与恢复") { DataBody(nav, false) }
}

/** 备份一组:导出加密备份、从备份恢复、清除数据;[compact] 时不写说明。 */
@Composable
internal fun DataBody(nav: Nav, compact: Boolean) {
    Column {
        SettingsNavRow("download", "导出加密备份", if (compact) "" else "用口令加密，存成一个文件", "", { nav.backupOverlay = Nav.BackupOverlay.EXPORT_SEALED })
        Rule()
        SettingsNavRow("upload", "从备份恢复", if (compact) "" else "选一份备份文件，输入它的口令", "", { nav.backupOverlay = Nav.BackupOverlay.PICK_IMPORT })
        Rule()
        // The clear-data handler is remembered per nav, so the same action object is reused across
        // recompositions until nav changes.
        SettingsNavRow("trash", "清除数据", if (compact) "" else "可先导出一份再清除", "", remember(nav) { SettingsClearDataAction(nav) })
    }
}
