package plan.jiyiho.cn.tally.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop

/**
 * 打开一个长按菜单的参数:锚点、尺寸、触点手势、玻璃背景、回调,以及菜单的前台内容 [content]。
 */
class MenuSpec(
  val anchor: Rect,
  val width: Dp,
  val estimatedHeight: Dp,
  val gesture: MenuGesture,
  val backdrop: LayerBackdrop?,
  val onPick: (Int) -> Unit,
  val onClosing: () -> Unit = {},
  val onDismissed: () -> Unit = {},
  val maxPanelHeight: Dp = 300.dp,
  val cornerRadius: Dp = 12.dp,
  val dimmed: Boolean = false,
  val content: @Composable ColumnScope.(current: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) -> Unit,
)
