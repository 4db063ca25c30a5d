package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Press-and-drag interaction state for an overlay menu: the live pointer position and which cell it
 * is currently over. [release] hit-tests the pointer against the current [bounds] and passes the
 * resulting index (null = released off every cell) to [onRelease].
 */
class MenuGesture {
    /** Live pointer position, or null when no gesture is in progress. */
    var pointer: Offset? by mutableStateOf(null)

    /** True while the press is held. */
    var carrying: Boolean by mutableStateOf(false)

    /** Cell bounds keyed by cell index. */
    val bounds = mutableStateMapOf<Int, Rect>()

    /** Called on release with the cell under the pointer, or null. */
    var onRelease: ((Int?) -> Unit)? = null

    /** The cell under the pointer while carrying, or -1. */
    val highlight: Int
        get() = if (carrying) pointer?.let(::indexAt) ?: -1 else -1

    /** The cell whose bounds contain [p], or null. */
    fun indexAt(p: Offset): Int? = bounds.entries.firstOrNull { it.value.contains(p) }?.key

    fun begin(origin: Offset) {
        pointer = origin
        carrying = true
    }

    fun move(p: Offset) {
        pointer = p
    }

    /** Finger up: resolve the cell against the current bounds, reset, and report it. */
    fun release(p: Offset) {
        // Hit-test before clearing state; the callback runs after the reset so it sees no gesture
        // in progress.
        val index = indexAt(p)
        pointer = null
        carrying = false
        onRelease?.invoke(index)
    }

    /**
     * Unlike release, reports nothing to onRelease and keeps bounds.
     */
    fun cancel() {
        pointer = null
        carrying = false
    }

    /** Clears everything, bounds included. */
    fun reset() {
        pointer = null
        carrying = false
        // Only reset drops the cell bounds; release and cancel keep them for the next gesture.
        bounds.clear()
    }
}
