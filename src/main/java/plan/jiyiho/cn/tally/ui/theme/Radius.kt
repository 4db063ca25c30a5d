/*
 * Corner radius tokens in dp. pill's 999dp exceeds half the height of typical components, so a
 * rounded shape using it becomes a capsule.
 */
package plan.jiyiho.cn.tally.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Corner radius tokens. */
object Radius {
    val xs: Dp = 6.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val preview: Dp = 14.dp
    val dock: Dp = 26.dp
    val tab: Dp = 20.dp
    val pill: Dp = 999.dp
}
