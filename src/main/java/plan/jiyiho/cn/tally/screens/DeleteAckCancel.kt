package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import plan.jiyiho.cn.tally.Nav

private class DeleteAckCancel(
    private val nav: Nav,
    private val deleteAck: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Clears the tick as well, so the dialog never reopens already acknowledged.
        nav.backupOverlay = Nav.BackupOverlay.NONE
        deleteAck.value = false
    }
}
