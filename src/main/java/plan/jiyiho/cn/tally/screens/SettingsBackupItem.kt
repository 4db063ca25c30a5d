package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item that places DataBody, with its flag false, in a section.
 */
@Composable
internal fun SettingsBackupItem(
  nav: Nav,
) {
    SettingsSection("备份与恢复") { DataBody(nav, false) }
}
