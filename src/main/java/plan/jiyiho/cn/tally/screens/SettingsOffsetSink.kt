/*
 * Offset callback that ignores every offset it receives and does nothing.
 */
package plan.jiyiho.cn.tally.screens

import androidx.compose.ui.geometry.Offset

private object SettingsOffsetSink : (Offset) -> Unit {
  override fun invoke(offset: Offset) = Unit
}
