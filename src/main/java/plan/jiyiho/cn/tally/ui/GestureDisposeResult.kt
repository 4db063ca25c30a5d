/*
 * On disposal, it clears the gesture's onRelease callback and then calls reset with no release
 * handler attached.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.DisposableEffectResult

internal class GestureDisposeResult(
    private val gesture: MenuGesture,
) : DisposableEffectResult {
    override fun dispose() {
        gesture.onRelease = null
        gesture.reset()
    }
}
