package plan.jiyiho.cn.tally.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Where the last recorded touch landed. A process-wide singleton. */
object TapOrigin {
  /** Position of the last recorded tap, or null until one is observed. */
  var at: Offset? by mutableStateOf(null)
    private set

  /**
   * Each call replaces the previous position; as Compose state, readers see the change.
   */
  fun record(position: Offset) { at = position }
}
