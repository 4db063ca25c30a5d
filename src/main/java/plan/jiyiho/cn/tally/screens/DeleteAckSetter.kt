package plan.jiyiho.cn.tally.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Checkbox callback that stores whether the user has ticked the deletion acknowledgement.
 */
private class DeleteAckSetter(private val deleteAck: MutableState<Boolean>) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        deleteAck.value = checked
    }
}
