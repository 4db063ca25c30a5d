package plan.jiyiho.cn.tally.screens

import plan.jiyiho.cn.tally.Nav

/**
 * backupOverlay holds a single value, so this replaces any overlay already shown.
 */
fun openSyncConflict(nav: Nav): () -> Unit = {
    nav.backupOverlay = Nav.BackupOverlay.SYNC_CONFLICT
}
