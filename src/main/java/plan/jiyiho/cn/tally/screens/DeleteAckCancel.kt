/*
 * Cancels remote deletion by closing the overlay and clearing deleteAck, so it reopens
 * unacknowledged.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.tally.Nav

internal class DeleteAckCancel(
    private val nav: Nav,
    private val deleteAck: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        nav.backupOverlay = Nav.BackupOverlay.NONE
        deleteAck.value = false
    }
}
