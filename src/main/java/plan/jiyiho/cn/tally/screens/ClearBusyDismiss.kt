/*
 * Dismiss callback that resets the backup overlay to NONE only while clearBusy is false.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav

// “没在忙才退回去”。
class ClearBusyDismiss(private val nav: Nav, private val clearBusy: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { if (!clearBusy.value) nav.backupOverlay = Nav.BackupOverlay.NONE }
}
