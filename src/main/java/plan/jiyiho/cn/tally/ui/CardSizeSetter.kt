/*
 * Copies each IntSize it is called with into the shared card size state, for use as a size
 * callback.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class CardSizeSetter(
    private val cardSize: MutableState<IntSize>
) : Function1<IntSize, Unit> {
  override operator fun invoke(it: IntSize) {
    cardSize.value = it
  }
}
