/*
 * Runs remote deletion only when deleteAck is set, closing the overlay and resetting the flag
 * before the request starts.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.tally.Nav
import plan.jiyiho.cn.tally.data.Sync
import plan.jiyiho.cn.tally.ui.ToastTone

internal class DeleteAckConfirm(
    private val nav: Nav,
    private val scope: CoroutineScope,
    private val deleteAck: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (deleteAck.value) {
            nav.backupOverlay = Nav.BackupOverlay.NONE
            deleteAck.value = false
            scope.launch {
                Sync.deleteRemote()
                // The tone follows Sync.view.phase after deleteRemote returns: ERROR gives DANGER,
                // any other phase gives SUCCESS, both showing Sync.view.message.
                nav.say(Sync.view.message, if (Sync.view.phase == Sync.Phase.ERROR) ToastTone.DANGER else ToastTone.SUCCESS)
            }
        }
    }
}
