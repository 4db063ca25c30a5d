/*
 * Undoes the press: it clears held, resets pressedIndex to the no-press value -1 and releases the
 * jelly in scope.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 按下释放：清持有/按压态并让果冻 release。
 */
internal class SegmentedPressRelease(
    private val jelly: CapsuleJelly,
    private val scope: CoroutineScope,
    private val held: MutableState<Boolean>,
    private val pressedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        held.value = false
        pressedIndex.intValue = -1
        jelly.release(scope)
    }
}
