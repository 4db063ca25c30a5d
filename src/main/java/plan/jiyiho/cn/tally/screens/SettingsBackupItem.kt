package plan.jiyiho.cn.tally.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item that places DataBody, with its flag false, in a section.
 */
private class SettingsBackupItem(
  private val nav: Nav,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    index: Int,
  ) {
    SettingsSection("备份与恢复") { DataBody(nav, false) }
  }
}
