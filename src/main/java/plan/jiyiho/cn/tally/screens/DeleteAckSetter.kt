/*
 * Stores each toggle value in deleteAck, the flag DeleteAckConfirm checks before deleting.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState

internal class DeleteAckSetter(private val deleteAck: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        deleteAck.value = checked
    }
}
