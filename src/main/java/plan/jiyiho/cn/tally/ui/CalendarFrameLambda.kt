/*
 * Writes the element's bounds in window coordinates into shared state on each layout call, giving
 * a rectangle usable as a menu anchor.
 */
package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

class CalendarFrameLambda(
    private val frame: MutableState<Rect?>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        frame.value = coords.boundsInWindow()
    }
}
