package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State

/** FAB 按压状态：交互源、缩放值、按下与按住标记。 */
class FabPress(
    val source: MutableInteractionSource,
    val scale: State<Float>,
    val pressed: Boolean,
    val held: Boolean,
)
