package plan.jiyiho.cn.tally.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.tally.Nav

/**
 * Lazy-list item that draws a settings page header. It ignores the item scope, composer and index.
 */
private class SettingsPageItem(
  private val page: Nav.SettingsPage,
  private val headAlpha: Float,
  private val nav: Nav,
  private val scope: CoroutineScope,
  private val layer: androidx.compose.runtime.MutableState<SettingsLayer>,
  private val collapsing: androidx.compose.runtime.MutableState<Boolean>,
  private val switching: androidx.compose.runtime.MutableState<Boolean>,
  private val reduceMotion: Boolean,
  private val expand: Animatable<Float, AnimationVector1D>,
  private val keyboard: SoftwareKeyboardController,
  private val focusManager: FocusManager,
  private val anchor: androidx.compose.runtime.MutableState<Rect>,
  private val searchQuery: androidx.compose.runtime.MutableState<String>,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    index: Int,
  ) {
    // Title and subtitle come from the page's metadata, not from this item.
    val meta = settingsPageMeta(page)
    // Back hands every shared state holder to requestLayerBack, so one routine receives the layer,
    // expand animation, keyboard, focus, anchor and search query.
    SettingsPageHead(
      title = meta.title,
      sub = meta.subtitle,
      alpha = headAlpha,
      onBack = {
        requestLayerBack(nav, scope, layer, collapsing, switching, reduceMotion, expand, keyboard, focusManager, anchor, searchQuery)
      },
    )
  }
}
