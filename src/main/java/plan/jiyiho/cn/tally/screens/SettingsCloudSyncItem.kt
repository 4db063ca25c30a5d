package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item that wraps the cloud sync body in a titled section.
 */
@Composable
internal fun SettingsCloudSyncItem(
  nav: Nav,
) {
    SettingsSection("云同步") { CloudSyncBody(nav) }
}
