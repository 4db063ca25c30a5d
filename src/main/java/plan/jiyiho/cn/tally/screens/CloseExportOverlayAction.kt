/*
 * Callback that hides whichever backup overlay is shown by setting it to NONE.
 */
package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

/** 关掉备份覆盖层。 */
internal class CloseExportOverlayAction(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.backupOverlay = Nav.BackupOverlay.NONE
    }
}
