/*
 * Callable object that opens the clear-data overlay through nav.backupOverlay.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

internal class SettingsClearDataAction(
  private val nav: Nav,
) : () -> Unit {
  override fun invoke() { nav.backupOverlay = Nav.BackupOverlay.CLEAR_DATA }
}
